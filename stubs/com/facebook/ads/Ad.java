// Stand-in of Facebook Audience Network (com.facebook.ads), not the real SDK.
package com.facebook.ads;

/** An Audience Network ad, as handed to the listeners. */
public interface Ad {
}
