package jp.ne.talsalin.phs.dialer.contacts;

import java.io.Serializable;

import jp.ne.talsalin.phs.dialer.util.AppLog;

/**
 * グループ情報
 */
public class GroupData implements Serializable, Comparable {

	protected String id, name;
	protected String accountType;
	protected String accountLabel;
	protected String subtitle;
	/**
	 * Stays -1 until setSortOrder is called, so such groups sort before any group with a
	 * non-negative order.
	 */
	protected int sortOrder = -1;

	public GroupData(String id, String name, String accountType,
			String accountLabel) {
		super();
		this.id = id;
		this.name = name;
		this.accountType = accountType;
		this.accountLabel = accountLabel;
	}

	@Override
	public int compareTo(Object another) {
		return this.compareOrder((GroupData) another);
	}

	/**
	 * Ascending by sortOrder only. For example, orders 2 and 5 give a negative value, so 2 comes
	 * first. Name and id play no part.
	 */
	public int compareOrder(GroupData another) {
		return this.sortOrder < another.sortOrder ? -1 : (this.sortOrder == another.sortOrder ? 0 : 1);
	}

	public String getId() {
		return id;
	}

	public void setSortOrder(int sort) {
		this.sortOrder = sort;
	}

	/**
	 * サブタイトルを設定する。
	 */
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the accountType
	 */
	public String getAccountType() {
		return accountType;
	}

	/**
	 * @return the accountLabel
	 */
	public String getAccountLabel() {
		return accountLabel;
	}

	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return subtitle;
	}

	@Override
	public String toString() {
		return "GroupData" + AppLog.formatArgs(id, name, accountType, accountLabel, subtitle, sortOrder);
	}

}
