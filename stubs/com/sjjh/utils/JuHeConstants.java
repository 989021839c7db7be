/* Stand-in for the JuHe login/pay SDK's constants (the SDK is not part of this repository). */
package com.sjjh.utils;

public final class JuHeConstants {
    public static final int JUHE_DATA_CREATE_ROLE = 1;
    public static final int JUHE_DATA_ROLE_LOGIN = 2;
    public static final int JUHE_DATA_ROLE_LEVELUP = 3;

    private JuHeConstants() {
    }
}
