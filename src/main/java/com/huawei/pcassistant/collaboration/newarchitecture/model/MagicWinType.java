/*
 * Three window action kinds: default, apply and cancel.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.model;

public enum MagicWinType {
    DEFAULT, APPLY, CANCEL;
}
