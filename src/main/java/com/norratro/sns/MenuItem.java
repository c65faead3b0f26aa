/*
 * Holds one menu entry's command, icon and title ids together with its owning dialog; the fields
 * are final, and the getters only read them back.
 */
package com.norratro.sns;

/**
 * メニューの1項目(コマンド、アイコン、タイトル)です。アイコン 0 はアイコンなしです。
 */
final class MenuItem {
    final GameMenuDialog menu;
    private final int commandId;
    private final int iconId;
    private final int titleId;

    MenuItem(GameMenuDialog menu, int commandId, int iconId, int titleId) {
        this.menu = menu;
        this.commandId = commandId;
        this.iconId = iconId;
        this.titleId = titleId;
    }

    int getCommandId() {
        return commandId;
    }

    int getIconId() {
        return iconId;
    }

    int getTitleId() {
        return titleId;
    }
}
