/*
 * Lists the four alert kinds as a package-private enum with no fields or methods.
 */
package jp.ne.talsalin.phs.dialer.widget;

enum AlertType {
	LOW_BT,
	LOW_PHS,
	LOW_BATTERY,
	OVERLAP_CALL,
}
