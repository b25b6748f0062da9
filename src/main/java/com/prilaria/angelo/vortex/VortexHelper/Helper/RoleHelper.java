/*
 * Keeps the settings of a character: four fixed preset roles, plus a user-customised fifth slot
 * whose colours, eye number and music number are stored as integers in the private "SP"
 * SharedPreferences file. The constructor fills the presets and then loads the user slot. Each
 * user getter rereads its key and stores a default on first run. Each setter writes its key with
 * commit and copies the value into roles[4]. Each Role turns its music number into per-action
 * track numbers, and the same file also stores the selected role index and a novice-mode flag.
 */
package com.prilaria.angelo.vortex.VortexHelper.Helper;

import android.content.Context;
import android.content.SharedPreferences;

public class RoleHelper {
    Context mContext;


    /**
     * Action tags for musicNumber; their declaration order plays no part in the result, since the
     * switch maps each tag explicitly.
     */
    enum ActionName {sel, att, spe, die, bac, cra, win, stb}

    /**
     * Slots 0 to 3 hold fixed presets; slot 4 is the user configuration and is the only slot the
     * preference getters and setters change.
     */
    Role[] roles;

    public int musicVolume = 20;

    public RoleHelper(Context theContext) {
        mContext = theContext;

        // Slot 4 starts as all zeros only until the getters below overwrite each field from
        // storage.
        roles = new Role[5];
        roles[0] = new Role(200, 60, 240, 200, 15, 0);
        roles[1] = new Role(60, 200, 60, 60, 20, 1);
        roles[2] = new Role(315, 200, 315, 315, 11, 2);
        roles[3] = new Role(135, 60, 135, 135, 1, 3);
        roles[4] = new Role(0, 0, 0, 0, 0, 0);

        // These calls must run after the array is built because they write into roles[4]; their
        // return values are not needed here.
        get_role_User_topColor();
        get_role_User_vColor();
        get_role_User_eyeColor();
        get_role_User_skirtColor();
        get_role_User_eyeNumber();
        get_role_User_music();
    }

    /**
     * Non-static inner class, so each Role needs an enclosing RoleHelper instance, as in the
     * constructor above.
     */
    public class Role {
        public int topColor;
        public int VColor;
        public int eyeColor;
        public int skirtColor;
        public int eyeNumber;

        public int music;

        public Role(int thetopColor, int theVColor, int theeyeColor, int theskirtColor, int theeyeNumber, int themusic) {
            topColor = thetopColor;
            VColor = theVColor;
            eyeColor = theeyeColor;
            skirtColor = theskirtColor;
            eyeNumber = theeyeNumber;

            music = themusic;
        }

        public int bacMusic() {
            return musicNumber(music, ActionName.bac);
        }

        public int selMusic() {
            return musicNumber(music, ActionName.sel);
        }

        public int attMusic() {
            return musicNumber(music, ActionName.att);
        }

        public int speMusic() {
            return musicNumber(music, ActionName.spe);
        }

        public int dieMusic() {
            return musicNumber(music, ActionName.die);
        }

        public int winMusic() {
            return musicNumber(music, ActionName.win);
        }

        /**
         * Gives each music number a block of six consecutive track numbers, offset 1 to 6 by
         * action; for music 1, bac gives 7, att gives 9 and die gives 12. cra and the default
         * branch share the spe offset, so they return the same number as speMusic. The role
         * argument is whatever the caller passes; the accessors above pass this role's music
         * field.
         */
        public int musicNumber(int role, ActionName action) {
            int result;
            switch (action) {
                case bac:
                    result = role * 6 + 1;
                    break;
                case sel:
                    result = role * 6 + 2;
                    break;
                case att:
                    result = role * 6 + 3;
                    break;
                case spe:
                    result = role * 6 + 4;
                    break;
                case win:
                    result = role * 6 + 5;
                    break;
                case die:
                    result = role * 6 + 6;
                    break;
                case cra:
                    result = role * 6 + 4;
                    break;
                default:
                    result = role * 6 + 4;
                    break;
            }
            return result;
        }
    }

    /**
     * Reads with -1 as a not-set marker; when absent, stores 240 so later reads find it, and
     * caches the value in roles[4]. A stored -1 is treated the same way and replaced by the
     * default.
     */
    public int get_role_User_topColor() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        roles[4].topColor = sp.getInt("role_User_topColor", -1);
        if (roles[4].topColor == -1) {
            roles[4].topColor = 240;
            set_role_User_topColor(240);
        }
        return roles[4].topColor;
    }

    /**
     * commit writes synchronously before the cached field is updated, so storage and roles[4]
     * agree once this returns.
     */
    public void set_role_User_topColor(int theValue) {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("role_User_topColor", theValue);
        editor.commit();
        roles[4].topColor = theValue;
    }

    //    角色颜色 色盘数值序号
    public int get_role_User_vColor() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        roles[4].VColor = sp.getInt("role_User_vColor", -1);
        if (roles[4].VColor == -1) {
            roles[4].VColor = 240;
            set_role_User_vColor(240);
        }
        return roles[4].VColor;
    }

    public void set_role_User_vColor(int theValue) {

        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("role_User_vColor", theValue);
        editor.commit();
        roles[4].VColor = theValue;
    }

    //    角色颜色 色盘数值序号
    public int get_role_User_eyeColor() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        roles[4].eyeColor = sp.getInt("role_User_eyeColor", -1);
        if (roles[4].eyeColor == -1) {
            roles[4].eyeColor = 240;
            set_role_User_eyeColor(240);
        }
        return roles[4].eyeColor;
    }

    public void set_role_User_eyeColor(int theValue) {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("role_User_eyeColor", theValue);
        editor.commit();
        roles[4].eyeColor = theValue;
    }

    //    角色颜色 色盘数值序号
    public int get_role_User_skirtColor() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        roles[4].skirtColor = sp.getInt("role_User_skirtColor", -1);
        if (roles[4].skirtColor == -1) {
            roles[4].skirtColor = 240;
            set_role_User_skirtColor(240);
        }
        return roles[4].skirtColor;
    }

    public void set_role_User_skirtColor(int theValue) {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("role_User_skirtColor", theValue);
        editor.commit();
        roles[4].skirtColor = theValue;
    }

    //        角色配置参数  闭眼编号
    public int get_role_User_eyeNumber() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        roles[4].eyeNumber = sp.getInt("role_User_eyeNumber", -1);
        if (roles[4].eyeNumber == -1) {
            roles[4].eyeNumber = 1;
            set_role_User_eyeNumber(1);
        }

        return roles[4].eyeNumber;
    }

    public void set_role_User_eyeNumber(int theValue) {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("role_User_eyeNumber", theValue);
        editor.commit();
        roles[4].eyeNumber = theValue;
    }

    //        角色配置参数  音乐编号
    public int get_role_User_music() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        roles[4].music = sp.getInt("role_User_music", -1);
        if (roles[4].music == -1) {
            roles[4].music = 1;
            set_role_User_music(1);
        }

        return roles[4].music;
    }

    /**
     * Changing this number moves every action track of the user role to another block of six.
     */
    public void set_role_User_music(int theValue) {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("role_User_music", theValue);
        editor.commit();
        roles[4].music = theValue;
    }




    /**
     * Stored independently of the roles array; on first run it selects preset 0 and persists that
     * choice.
     */
    public int get_currentRole() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        int theRole = sp.getInt("currentRole", -1);
        if (theRole == -1) {
            theRole = 0;
            set_currentRole(0);
        }
        return theRole;
    }

    public void set_currentRole(int theValue) {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("currentRole", theValue);
        editor.commit();
    }


    /**
     * No sentinel here: an absent key yields true, and nothing is written back.
     */
    public boolean get_noviceMode() {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        return sp.getBoolean("noviceMode", true);
    }

    public void set_noviceMode(boolean theValue) {
        SharedPreferences sp = mContext.getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("noviceMode", theValue);
        editor.commit();
    }

    /**
     * For slot 4, the six user fields are reloaded from storage first, so values written to the
     * same keys by another RoleHelper are picked up; other slots return the fixed presets
     * unchanged. The returned object is the shared array element, so edits by the caller change
     * this helper's copy. Indexes outside 0 to 4 throw ArrayIndexOutOfBoundsException.
     */
    public Role readLastRole(int roleNumber) {

        if (roleNumber == 4) {  //表示用户配置
            get_role_User_topColor();
            get_role_User_vColor();
            get_role_User_eyeColor();
            get_role_User_skirtColor();
            get_role_User_eyeNumber();
            get_role_User_music();

        }
        return roles[roleNumber];
    }


}
