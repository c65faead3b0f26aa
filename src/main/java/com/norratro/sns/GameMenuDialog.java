/*
 * Builds two fixed lists of menu entries once in the constructor, shows one of them in an
 * AlertDialog, and maps a tapped row back to its command id. The constructor flags decide which
 * entries exist and in what order. show records in aboutMode which list is on screen, and
 * getCommandId reads that same flag to index into the matching list. So getCommandId belongs after
 * show, with the position the click listener received, and before show is called again in the
 * other mode.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norratro.core.ResourceResolver;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger2;
import com.norratro.utils.android.ScreenScaleHelper;

import java.util.ArrayList;

public final class GameMenuDialog {

    /**
     * main menu items
     */
    private ArrayList mainItems;

    /**
     * about menu items
     */
    private ArrayList aboutItems;

    /**
     * about mode (the about items are shown instead of the main items)
     */
    private boolean aboutMode;

    /**
     * Text color of Dialog is Dark
     */
    boolean darkText = false;

    /**
     * construct 
     * 
     * @param context           Context object
     * @param showGameInit      show game initialize item
     * @param finishMode        close item instead of exit item, hides the version item
     * @param showAboutLicenses show licenses and game verify items
     * @param textIsDark        dark color text for menuDialog
     */
    public GameMenuDialog(final Context context, final boolean showGameInit, final boolean finishMode, final boolean showAboutLicenses, final boolean textIsDark) {
    	// Package-visible so MenuItemAdapter can read it on every row it binds.
    	darkText = textIsDark;

        // An anonymous ArrayList subclass whose instance initializer fills the list, reading the
        // constructor flags through the copies in its final fields. Each MenuItem takes the owner,
        // a command id, a drawable id and a string id looked up by name. With finishMode false the
        // order is exit (3), refresh (4), notifications (11), more.
        mainItems = new ArrayList() {

            final GameMenuDialog menu = GameMenuDialog.this;

            final boolean closeMode = finishMode;

            {
                // The first row is always the leaving entry: finishMode swaps exit (command 3) for
                // close (command 8), with the same icon.
                if (closeMode) {
                    /* close */
                    add(new MenuItem(menu,
                        8,
                        ResourceResolver.getInstance().getId("drawable", "ggee_menu_finish"),
                        ResourceResolver.getInstance().getId("string", "ggee_jacket_webview_close")
                    ));
                } else {
                    /* exit */
                    add(new MenuItem(menu,
                        3,
                        ResourceResolver.getInstance().getId("drawable", "ggee_menu_finish"),
                        ResourceResolver.getInstance().getId("string", "ggee_MainFinish_OKButton")
                    ));
                }

                /* refresh */
                add(new MenuItem(menu,
                    4,
                    ResourceResolver.getInstance().getId("drawable", "ggee_menu_refresh"),
                    ResourceResolver.getInstance().getId("string", "ggee_jacket_webview_refresh")
                ));

                /* notifications */
                add(new MenuItem(menu,
                    11,
                    ResourceResolver.getInstance().getId("drawable", "ggee_menu_notifications"),
                    ResourceResolver.getInstance().getId("string", "ggee_menu_loader_notifications")
                ));

                /* more */
                add(new MenuItem(menu,
                    0xff00ff00,
                    ResourceResolver.getInstance().getId("drawable", "ggee_menu_more"),
                    ResourceResolver.getInstance().getId("string", "ggee_Main_more_menu")
                ));

            }
        };

        // Every about entry passes icon id 0, which MenuItemAdapter treats as no icon, so this
        // list is text only. Example: licenses on, init off, a scalable screen with scaling
        // already enabled, and finishMode false give commands [5, 9, 0, 13, 10], so position 3
        // maps to 13.
        aboutItems = new ArrayList() {

            final GameMenuDialog menu = GameMenuDialog.this;

            final boolean aboutLicenses = showAboutLicenses;

            final boolean showInit = showGameInit;

            final Context menuContext = context;

            final boolean hideVersion = finishMode;

            {
                // Licenses (5) and game verify (9) are added as a pair, both or neither.
                if (aboutLicenses) {
                    /* about license */
                    add(new MenuItem(menu,
                        5,
                        0,
                        ResourceResolver.getInstance().getId("string", "ggee_Main_about_licenses")
                    ));

                    /* game verify */
                    add(new MenuItem(menu,
                        9,
                        0,
						ResourceResolver.getInstance().getId("string", "ggee_jacket_webview_game_verify")
                    ));
                }

                if (showInit) {
                    /* game initialize */
                    add(new MenuItem(menu,
                        2,
                        0,
                        ResourceResolver.getInstance().getId("string", "ggee_jacket_webview_game_init")
                    ));
                }

                /* cache clean */
                add(new MenuItem(menu,
                    0,
                    0,
                    ResourceResolver.getInstance().getId("string", "ggee_jacket_webview_clean")
                ));


                // 画面サイズが拡大縮小に対応する場合のみ選択項目を表示させる
                if( ScreenScaleHelper.isScalable( menuContext.getResources() ) ){
                	// Both branches assign id and str, so these zero starting values never reach
                	// MenuItem. The label follows the scale setting at construction time, so a
                	// dialog kept after scaling is toggled shows the old choice until a new
                	// GameMenuDialog is built.
                	int id = 0;
                	int str = 0;
                	// 設定済みの場合
                	if( ScreenScaleHelper.isScaleEnabled( menuContext ) ){
                		/* game scale off(to original) */
                		id  = 13;
                		str = ResourceResolver.getInstance().getId("string", "ggee_jacket_webview_game_scale_off");
                	}
                	// まだ設定してない場合
                	else{
                		/* game scale on(to fixed size) */
                		id  = 12;
                		str = ResourceResolver.getInstance().getId("string", "ggee_jacket_webview_game_scale_on");
                	}
                    add(new MenuItem(menu,
                        id,
                        0,
                        str
                    ));
                }


                /* version */
                if (!hideVersion) {
                    // finishMode also drops the version entry (10), so in close mode the about
                    // list ends with cache clean or the scale entry.
                    add(new MenuItem(menu,
                        10,
                        0,
                        ResourceResolver.getInstance().getId("string", "ggee_Main_about_version")
                    ));
                }
            }
        };
    }

    /**
     * return menu_id
     *
     * @param  position click position
     * @return menu id
     */
    public final int getCommandId(final int position) {

        // Any failure, such as a position outside the current list, is logged and returns 0, which
        // is also the cache-clean command id.
        try {
            MenuItem item = null;

            // aboutMode holds the value last passed to show and is false before the first call, so
            // until then positions index the main list.
            if (aboutMode) {
                item = (MenuItem)aboutItems.get(position);
            } else {
                item = (MenuItem)mainItems.get(position);
            }

            return item.getCommandId();
        } catch (Exception e) {
            Logger2.error("getCommandId error", e);
        }

        return 0;
    }

    /**
     * show dialog
     *
     * @param context   Context object
     * @param listener  DialogInterface.OnClickListener object
     * @param aboutMode is about mode
     */
    public final void show(final Context context,
                     final DialogInterface.OnClickListener listener, final boolean aboutMode) {

        try {
            // Stored first so getCommandId indexes the same list the adapter displays.
            this.aboutMode = aboutMode;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            DialogHelper.setup(builder);
            builder.setTitle(ResourceResolver.getInstance().getId("string", "ggee_menu_title"));
            if (aboutMode) {
                // setAdapter hands the clicked row's position to the listener as its which
                // argument, ready for getCommandId.
                builder.setAdapter(new MenuItemAdapter(this, context, aboutItems), listener);
            } else {
                builder.setAdapter(new MenuItemAdapter(this, context, mainItems), listener);
            }

            builder.show();
        } catch (Exception e) {
            // Failures while building or showing are only logged: no dialog appears and the caller
            // is not told.
            Logger2.error("show error", e);
        }
    }
}
