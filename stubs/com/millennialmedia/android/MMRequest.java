// Plain stand-in for the ad service's request settings: it carries none.
package com.millennialmedia.android;

public class MMRequest {
}
