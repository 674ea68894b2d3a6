/*
 * An empty public class in the utils package with no members.
 */
package com.syvotor.xdoc_phone.utils;

public class HuaWeiP2PReceiveManager {
}
