/*
 * Loads a set of game images from the app's drawable resources once, in the constructor, and holds
 * each as a public bitmap field that other code reads directly. The nested enum turns a text name
 * into a constant, and get uses that constant to pick the matching field, so callers can ask for
 * images by name, for instance from stored level data. scale resizes a bitmap with plain pixel
 * sampling.
 */
package com.talbenor.forestmaker_trial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Locale;

/**
 * Holds decoded bitmaps for the lifetime of the instance, so constructing it once and sharing it
 * avoids decoding the same resources again.
 */
public class Sprites {

    /** Identifiers for bitmapped images */
    public enum Image {
        /**
         * NOVALUE must stay a constant here because toGet returns it for any name that matches
         * none of the others.
         */
        EMPTY, TREE, GRID, WATER, GRASS1, GRASS2, GRASS3, GRASS4, LEFT, RIGHT, UP, DOWN, BARREN,
        SWORD, BOULDER, AXE, SHEEP, TNT, PORTAL, EXIT_B, EXIT_R, BORD_TL, BORD_T, BORD_TR, BORD_R,
        BORD_BR, BORD_B, BORD_BL, BORD_L, WALL_END_L, WALL_END_T, WALL_END_R, WALL_END_B, WALL_T_L, WALL_T_R,
        WALL_T_T, WALL_T_B, WALL_T_M, WALL_STUMP, MENU_TOP, MESSAGE_L, MESSAGE_S, MESSAGE_M, MESSAGE_M_OFF, STUMP,
        EXPLODE, PEON, WALL_V, WALL_H, FENCE, GRASS, ARROWS, BORDERS, BUTTONS_G, BUTTONS_M, HEYZAP, NOVALUE;

        /**
         * Names match case-insensitively, so "tree", "Tree" and "TREE" all give TREE.
         */
        public static Image toGet(String str) {
            try {
                return valueOf(str.toUpperCase(Locale.ROOT));
            } catch (Exception ex) {
                // valueOf throws IllegalArgumentException for an unknown name, and a null str
                // throws NullPointerException at toUpperCase; both end up here as NOVALUE instead
                // of reaching the caller.
                return NOVALUE;
            }
        }
    }

    /** Scales a bitmap without filtering */
    public Bitmap scale(Bitmap bmp, int width, int height) {
        // Passing false turns off bilinear filtering, so pixels are copied by nearest sampling and
        // hard pixel edges stay sharp when enlarged.
        return Bitmap.createScaledBitmap(bmp, width, height, false);
    }

    /**
     * Public and mutable: any holder of this object can read or replace these bitmaps, and get
     * returns whatever each field holds at call time.
     */
    public Bitmap grid, empty, tree, water, axe, boulder, sheep, tnt, portal, stump, wall_stump, exit_b, exit_r,
            wall_v, wall_h, barren, peon, fence, bord_tl, bord_t, bord_tr, bord_r, bord_br, bord_b, bord_bl, bord_l,
            up, down, left, right, wall_end_l, wall_end_t, wall_end_r, wall_end_b, wall_t_l, wall_t_r, wall_t_t,
            wall_t_b, wall_t_m, grass1, grass2, grass3, grass4, menu_top, message_m, message_l, message_s, message_m_off, explode,
            grass, arrows, buttons_g, buttons_m, borders, heyzap, sword;

    /** Returns the bitmap for an image name, or the empty bitmap if the name is unknown */
    public Bitmap get(String key) {
        // Lookup goes string, then enum via toGet, then field, so a name such as "bord_tl"
        // resolves to BORD_TL and returns bord_tl.
        switch (Sprites.Image.toGet(key)) {
            case EMPTY: return empty;
            case TREE: return tree;
            case GRID: return grid;
            case WATER: return water;
            case PEON: return peon;
            case FENCE: return fence;
            case BARREN: return barren;
            case GRASS1: return grass1;
            case GRASS2: return grass2;
            case GRASS3: return grass3;
            case GRASS4: return grass4;
            case BORD_TL: return bord_tl;
            case BORD_T: return bord_t;
            case BORD_TR: return bord_tr;
            case BORD_R: return bord_r;
            case BORD_BR: return bord_br;
            case BORD_B: return bord_b;
            case BORD_BL: return bord_bl;
            case BORD_L: return bord_l;
            case UP: return up;
            case DOWN: return down;
            case LEFT: return left;
            case RIGHT: return right;
            case WALL_V: return wall_v;
            case WALL_H: return wall_h;
            case WALL_END_L: return wall_end_l;
            case WALL_END_T: return wall_end_t;
            case WALL_END_R: return wall_end_r;
            case WALL_END_B: return wall_end_b;
            case WALL_T_L: return wall_t_l;
            case WALL_T_R: return wall_t_r;
            case WALL_T_T: return wall_t_t;
            case WALL_T_B: return wall_t_b;
            case WALL_T_M: return wall_t_m;
            case WALL_STUMP: return wall_stump;
            case AXE: return axe;
            case BOULDER: return boulder;
            case SHEEP: return sheep;
            case TNT: return tnt;
            case STUMP: return stump;
            case EXIT_B: return exit_b;
            case EXIT_R: return exit_r;
            case PORTAL: return portal;
            case MENU_TOP: return menu_top;
            case MESSAGE_L: return message_l;
            case MESSAGE_S: return message_s;
            case MESSAGE_M: return message_m;
            case MESSAGE_M_OFF: return message_m_off;
            case EXPLODE: return explode;
            case GRASS: return grass;
            case ARROWS: return arrows;
            case BORDERS: return borders;
            case BUTTONS_G: return buttons_g;
            case BUTTONS_M: return buttons_m;
            case HEYZAP: return heyzap;
            // Reached for NOVALUE, which covers unknown or null names, and for any constant
            // without its own case.
            default: return empty;
        }
    }


    /** Constructor */
    public Sprites(Activity_Menus act, int set) {
        // Each decodeResource call decodes a full bitmap into memory, so building this object
        // costs one decode per resource; BitmapFactory returns null for a resource it cannot
        // decode.
        grid = BitmapFactory.decodeResource(act.getResources(), R.drawable.grid);
        empty = BitmapFactory.decodeResource(act.getResources(), R.drawable.empty);
        tree = BitmapFactory.decodeResource(act.getResources(), R.drawable.tree);
        water = BitmapFactory.decodeResource(act.getResources(), R.drawable.water);
        axe = BitmapFactory.decodeResource(act.getResources(), R.drawable.axe);
        boulder = BitmapFactory.decodeResource(act.getResources(), R.drawable.boulder);
        sheep = BitmapFactory.decodeResource(act.getResources(), R.drawable.sheep);
        tnt = BitmapFactory.decodeResource(act.getResources(), R.drawable.tnt);
        portal = BitmapFactory.decodeResource(act.getResources(), R.drawable.portal);

        exit_b = BitmapFactory.decodeResource(act.getResources(), R.drawable.exit_b);
        exit_r = BitmapFactory.decodeResource(act.getResources(), R.drawable.exit_r);

        menu_top = BitmapFactory.decodeResource(act.getResources(), R.drawable.menu_top);
        explode = BitmapFactory.decodeResource(act.getResources(), R.drawable.explode);
        peon = BitmapFactory.decodeResource(act.getResources(), R.drawable.peon);
        fence = BitmapFactory.decodeResource(act.getResources(), R.drawable.fence);
        grass = BitmapFactory.decodeResource(act.getResources(), R.drawable.grass);

        arrows = BitmapFactory.decodeResource(act.getResources(), R.drawable.arrows);
        borders = BitmapFactory.decodeResource(act.getResources(), R.drawable.borders);

        buttons_g = BitmapFactory.decodeResource(act.getResources(), R.drawable.buttons_g);
        buttons_m = BitmapFactory.decodeResource(act.getResources(), R.drawable.buttons_m);

        // The medium, wide and small message resources are stored under the shorter field names
        // message_m, message_l and message_s.
        message_l = BitmapFactory.decodeResource(act.getResources(), R.drawable.message_wide);
        message_s = BitmapFactory.decodeResource(act.getResources(), R.drawable.message_small);
        message_m = BitmapFactory.decodeResource(act.getResources(), R.drawable.message_medium);
        message_m_off = BitmapFactory.decodeResource(act.getResources(), R.drawable.message_medium_off);
    }
}
