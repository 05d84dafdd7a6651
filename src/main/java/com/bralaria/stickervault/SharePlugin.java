/*
 * Empty Capacitor plugin exposed to JavaScript as ShareNative; it declares no methods.
 */
package com.bralaria.stickervault;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShareNative")
public class SharePlugin extends Plugin {
}
