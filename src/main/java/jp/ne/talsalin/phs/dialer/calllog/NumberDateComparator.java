/*
 * Orders CallLogEntry objects by cg number and then by call_date, both compared as text in
 * ascending order. getCallLogList sorts with it so that entries sharing a number become adjacent
 * before grouping.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import java.util.Comparator;

//発信番号と日付を比較するクラス
public class NumberDateComparator implements Comparator {

	/*
	 * 通話履歴の発信番号と日付の比較を行う compareメソッドの実装。
	 *
	 * @param entry1 比較対象のCallLogEntry
	 *               entry2 比較対象のCallLogEntry
	 *
	 * @return 比較の結果をintでかえす。
	 *
	 */

	// 発信番号で比較を行い発信番号が違う場合は発信番号を比較して並べ替えをする。
	// 発信番号が同じ場合、日付順に並び替えを行う。
	public int compareEntries(CallLogEntry entry1, CallLogEntry entry2) {
		String tel1, tel2, date1, date2;

		tel1 = entry1.getCgNumber();
		tel2 = entry2.getCgNumber();
		date1 = entry1.getCallDate();
		date2 = entry2.getCallDate();

		// Numbers compare as strings, so "10" sorts before "9"; dates order chronologically only
		// as far as their stored text does.
		if (!tel1.equals(tel2)) {
			return tel1.compareTo(tel2);

		} else {
			// 発信番号が同一の場合
			return date1.compareTo(date2);
		}
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		// Object型からキャスト
		CallLogEntry entry1 = (CallLogEntry) obj1;
		CallLogEntry entry2 = (CallLogEntry) obj2;
		return compareEntries(entry1, entry2);
	}
}
