// Stand-in for Apache Cordova 3.x: base class of native plugins (the app has none of its own).
package org.apache.cordova;

public class CordovaPlugin {
}
