package jp.ne.talsalin.phs.dialer.contacts;

import java.io.Serializable;
import java.util.List;

/**
 * タブのアイテム
 */
public class TabItem implements Serializable {

	protected String id, name;
	protected GroupData group;
	protected List items;

	/**
	 * インスタンスを構築する
	 * 
	 * @param group ... 参照するグループ情報
	 */
	public TabItem(GroupData group) {
		// The group must not be null. Its id and name are copied here.
		this.id = group.getId();
		this.name = group.getName();
		this.group = group;
	}
	
	/**
	 * A tab without a group: getGroup returns null.
	 */
	public TabItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List items) {
		// Stores the given list reference. Items stay null until this is called.
		this.items = items;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the group
	 */
	public GroupData getGroup() {
		return group;
	}

	/**
	 * @return the items
	 */
	public List getItems() {
		return items;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TabItem [");
		sb.append(id);
		sb.append(",");
		sb.append(name);
		sb.append(",");
		sb.append(group);
		sb.append("] ");
		return sb.toString();
	}

}
