/*
 * Maps numeric text IDs to display strings for menus, alerts and info screens. It picks a row of
 * texts by matching the microedition.locale property against the language codes. Any other locale
 * falls back to row 0.
 */
package com.valnezo.spidersolitaire;

public class Strings {
    
    /**
     * A code's index here picks its row in texts, and every row must list the IDs in the same
     * order.
     */
    private static final String[] languages =
    {
            "en"
    };
    
    /**
     * IDs are array positions, so inserting an entry shifts every caller. MenuScreen uses IDs 0-4,
     * 9, 16-19 and 28-32.
     */
    private static final String[][] texts =
            { 
                    { 
                        "新游戏",
                        "设置",
                        "帮助",
                        "关于",
                        "继续",
                        "返回",
                        "More",
                        "退出",
                        "级别",
                        "声音",
                        "震动",
                        "Spider Solitaire",
                        "Beginner",
                        "Intermediate",
                        "Expert",
                        "开",
                        "关",
                        "音量：小",
                        "音量：中",
                        "音量：大",
                        "Choose side",
                        "Move first",
                        "Move second",
                        "Presents",
                        "Trial Version",
                        "恭喜您成功了！",
                        "很遗憾您失败了！",
                        "Game is drawn",
                        "“蜘蛛纸牌”游戏的目标：以最少的移动次数将十叠牌中所有最前面的牌都移走。想要将十叠牌中所有最前面的牌都移走，请先将牌从一列移到另一列，直到将一组牌从 K 到 A 依次排齐。当一组牌从 K 到 A 依次排齐时，这些牌就会被移走。当十叠牌里没有可移动的牌时可以发右上角的牌。\r\n" 
                        + "*注意：\r"
                        + "在发牌之前，每一叠中都必须有牌。\r\n"
                        + "策略与技巧：并非每一局“蜘蛛纸牌”都可以取胜，但如果细心设计策略，则会有更多的获胜机会。\r\r\n"
                        + "数字键2、8、4、6(上、下、左、右)移动鼠标\r\n"
                        + "数字键3发牌\r\n"
                        + "数字键5选牌或放牌\r\n"
                        + "祝您玩的开心！"
                        + "",
                        "Spider Solitaire\nV 1.0\n(c) Example Studio 2003.\n\n"
                        + "游戏汉化：translator01",
                        "难易级别","初级：一付牌","高级：两付牌","This demo version", "is expired"
                    }
            };
    
    /**
     * Returns a localized text string.
     * 
     * @param id Which text string to return.
     * @return The string corresponding to this choice of language.
     */
    public static String getText(int id) {
       String loc = System.getProperty("microedition.locale");
       // The property may be absent; the replacement only keeps equals from being called on null.
       if (loc == null)
           loc = "";
       int lang = -1;
       for (int i = 0; i < languages.length; i++)
           if (loc.equals(languages[i])) {
               lang = i;
               break;
           }
       // With a single row, every locale gets the same text, and an out-of-range ID throws
       // ArrayIndexOutOfBoundsException.
       if (lang == -1)
           return texts[0][id];
       else
           return texts[lang][id];
    }
    
}
