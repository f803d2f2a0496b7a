/*
 * Stand-in for the ad SDK's AdRequest (the ad service can't be had here): asks for nothing.
 */
package com.google.ads;

public class AdRequest {
}
