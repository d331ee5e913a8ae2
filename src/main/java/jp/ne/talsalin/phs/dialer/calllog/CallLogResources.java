/*
 * Maps category and classification codes to drawable resources and holds the numbers that
 * CallLogDao blanks out. Also adds a number to the reject list through RejectListDao. That step
 * enforces a limit of 20 entries and skips duplicates, with a toast shown when a number is
 * refused.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.db.RejectListDao;
import jp.ne.talsalin.phs.dialer.phone.RejectData;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

public class CallLogResources {

	/**
	 * Category 0 returns the first button drawable; every other value, including unknown ones,
	 * returns the second.
	 */
	public static int getButtonRes(int categoryCode){
		int resId = BUTTON_RES_IDS[1];
		switch(categoryCode) {
		case 0:
			resId = BUTTON_RES_IDS[0];
			break;
		case 1:
			resId = BUTTON_RES_IDS[1];
			break;
		case 2:
			resId = BUTTON_RES_IDS[1];
			break;
		case 3:
			resId = BUTTON_RES_IDS[1];
			break;
		}

		return resId;
	}

	// 非表示にする番号
	final static String[] HIDDEN_NUMBERS = new String[] { "-1", "-2" };

	// 履歴種別コードに対応するアイコン（0は未設定）
	private static final int[] ICON_RES_IDS =
		{0,
		R.drawable.icon_call_phs,
		R.drawable.icon_call_phs_bunkei,
		R.drawable.icon_receive_phs,
		R.drawable.icon_missedcall_phs,
		R.drawable.icon_1call_phs,
		R.drawable.icon_record,
		R.drawable.icon_blockcall_phs,
		R.drawable.icon_call_3g,
		R.drawable.icon_receive_3g,
		R.drawable.icon_missedcall_3g
		};

	/**
	 * Index 0 is selected for category 0, and index 1 for all other categories.
	 */
	private static final int[] BUTTON_RES_IDS = {
		R.drawable.button_call_phs,
		R.drawable.button_call_3g
		};

	/**
	 * The array index is the HistoryClassification code, so code 10 gives icon_missedcall_3g.
	 * Codes 0 and out of range give element 0, which holds 0 rather than a drawable.
	 */
	public static int getIconRes(int hcls_code) {
		if(hcls_code <= 0 || hcls_code > 10){
			//範囲外の場合は先頭要素を返す
			return ICON_RES_IDS[0];
		}else{
			return ICON_RES_IDS[hcls_code];
		}
	}

	/**
	 * Strips every '-' and '+' from the number, so "+81-3" becomes "813". It refuses when 20 or
	 * more rejects exist or when an existing entry covers the number, and otherwise inserts it and
	 * returns true.
	 */
	public static boolean addRejectNumber(String number, Context context) {
		AppLog.logDebug("called.");

		//取得したコンタクトの電話番号を整形しリストに追加するメソッド
		String tel = number.replaceAll("-", "").replace("+", ""); //取得した電話番号の-と+を削除
		List rejects = RejectListDao.getInstance().getAll();
		if(rejects.size() < 20) {
			Iterator ite = rejects.iterator();
			while(ite.hasNext()){
				RejectData rd = (RejectData) ite.next();
				// Stored entries are matched with * as the only wildcard. Example: "0312*" covers
				// "03123456". Every other character in an entry matches only itself.
				String exRejectNumber = Pattern.quote(rd.getMessage()).replace("*", "\\E.*\\Q");
				if(tel.matches(exRejectNumber)){
					DialogUtil.showToast(context, context.getString(R.string.reject_overlap));
					return false;
				}else if (tel.equals(rd.getMessage())){
					DialogUtil.showToast(context, context.getString(R.string.reject_overlap));
					return false;
				}
			}
			// The cleaned number, not the original, is what gets stored.
			RejectData newReject = new RejectData(tel);
			RejectListDao.getInstance().insert(newReject);
			return true;
		} else {
			DialogUtil.showToast(context, context.getString(R.string.reject_overcount));
			return false;
		}
	}
}
