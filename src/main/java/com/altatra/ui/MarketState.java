/*
 * Enumerates three market states, Open, CloseSessionOnly and Closed, in that ordinal order.
 */
package com.altatra.ui;

public enum MarketState { Open, CloseSessionOnly, Closed }
