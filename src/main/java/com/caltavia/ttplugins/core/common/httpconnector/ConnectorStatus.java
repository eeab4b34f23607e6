package com.caltavia.ttplugins.core.common.httpconnector;

/**
 * States of an HTTP connector: not initialized, ready, or failed.
 */
public enum ConnectorStatus {
	NotInitialized,
	Ready,
	Failed
}
