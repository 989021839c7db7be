/* Stand-in for the JuHe login/pay SDK's config reader (the SDK is not part of this repository). */
package com.sjjh.utils;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class JuHeXmlTools {
    private JuHeXmlTools() {
    }

    /** Text of the first element named key in the asset file, or "" when it is not there. */
    public static String readXmlMsg(Context context, String assetFile, String key) {
        try (InputStream in = context.getAssets().open(assetFile)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName(key);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        } catch (Exception e) {
            Log.w("JuHeSdk", "read " + assetFile + " failed", e);
            return "";
        }
    }
}
