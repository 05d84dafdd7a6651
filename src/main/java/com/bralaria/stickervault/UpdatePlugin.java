/*
 * Empty Capacitor plugin exposed to JavaScript as UpdateNative; it declares no methods.
 */
package com.bralaria.stickervault;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UpdateNative")
public class UpdatePlugin extends Plugin {
}
