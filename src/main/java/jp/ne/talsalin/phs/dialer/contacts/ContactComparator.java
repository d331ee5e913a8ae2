package jp.ne.talsalin.phs.dialer.contacts;

import java.util.Comparator;

/**
 * 連絡先のソート用コンパレータ
 */
public class ContactComparator implements Comparator {

    /**
     * The first letter is compared against single letters. Hiragana gives 1 and Latin gives 2;
     * anything else gives 3, so "Zoe" lands in group 2.
     */
    private int groupOf(String s) {
        s = s.length() > 0 ? s.substring(0, 1) : s;
        if (s.compareTo("あ") >= 0 && s.compareTo("ん") <= 0) {
            // あいうえお順
            return 1;
        } else if (s.compareToIgnoreCase("A") >= 0
                && s.compareToIgnoreCase("Z") <= 0) {
            // AZ順
            return 2;
        }
        // それ以外
        return 3;
    }

    public int compareNames(String o1, String o2) {
        int o1Group = groupOf(o1);
        int o2Group = groupOf(o2);

        if (o1Group == o2Group) {
            // 大文字と小文字を区別せずに比較する
            return o1.compareToIgnoreCase(o2);
        }
        // Across groups, hiragana sorts before Latin, which sorts before everything else.
        return o1Group - o2Group;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareNames((String) o1, (String) o2);
    }

}
