/*
 * Enum of five message kinds, from error through progress to destroy.
 */
package jp.ne.talsalin.phs.dialer.util;

/**
 * この列挙は、メッセージの種類を表す。
 */
public enum MessageKind {

	ERROR,

	WARNING,

	INFO,

	PROGRESS,

	DESTROY
}
