/*
 * A fixed set of four package-private labels, with no fields or behaviour.
 */
package au.com.fenmenix.android.common.zxing.client;

enum IntentSource {
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE
}
