/*
 * Declares an empty final class with no fields or methods, so nothing in it runs.
 */
package com.solriren.ghostchatbot;

public final class BillingInternal$myJsInterface$$ExternalSyntheticBackport0 {
}
