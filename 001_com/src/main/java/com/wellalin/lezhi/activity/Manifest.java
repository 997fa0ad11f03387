/*
 * Holds the receiver permission name as a single string constant.
 */
package com.wellalin.lezhi.activity;

public final class Manifest {

    public static final class permission {

        public static final String receiver = "com.fenrilin.cn.widget.receiver";
    }
}
