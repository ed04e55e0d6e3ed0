package net.vallara.ads.common.utils;

import java.util.HashMap;

/**
 * The set of key-value pairs a notification carries.
 */
public class AcbBundle extends HashMap<String, Object> {
}
