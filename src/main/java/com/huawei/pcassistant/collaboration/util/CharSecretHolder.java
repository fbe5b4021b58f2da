/*
 * Holds a string as a char array: setSecret fills it and getSecret turns it back into a String. It
 * also carries a public ServerSocket and a length field.
 */
package com.huawei.pcassistant.collaboration.util;

import java.net.ServerSocket;

/**
 * 以字符数组保存一个字符串, 并持有一个ServerSocket
 *
 */
public final class CharSecretHolder {
    public char[] secret;

    public ServerSocket serverSocket = null;

    public int length;

	/**
	 * getSecret
	 * 
	 * @return 保存的字符串
	 */
	public final String getSecret() {
        // secret is null until setSecret runs, and String.valueOf(char[]) throws
        // NullPointerException on a null array, so call setSecret first.
        return String.valueOf(secret);
    }

	/**
	 * setSecret
	 * 
	 * @param s
	 *            要保存的字符串, 为null时保存空数组
	 */
	public final void setSecret(String s) {
        this.secret = s != null ? s.toCharArray() : new char[0];
    }
}
