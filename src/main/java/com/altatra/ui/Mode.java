/*
 * Package-private enum of three modes, CHECK, LOGIN and SIGNUP, in ordinal order.
 */
package com.altatra.ui;

enum Mode { CHECK, LOGIN, SIGNUP }
