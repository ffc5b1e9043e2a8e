/*
 * Plain stand-in for Ad of the legacy AdMob SDK (com.google.ads), written for this project. The
 * SDK is not served by any package registry, and this project talks to no ad service.
 */
package com.google.ads;

public interface Ad {
}
