/*
 * Groups message bodies by type, joining repeats with ", ". toString writes each type as a key
 * with its bodies in brackets, unquoted: "position" given "1, 2" then "3, 4" renders { "position"
 * : [1, 2, 3, 4 ] }.
 */
package fr.ixbetro.ariane;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Message {
    public Map<String, String> msgs= new HashMap<String, String>();


    public Message(String pType, String pCors) {
        // An empty type gives an empty message, rendered as "{  }".
        if (!"".equals(pType)) {
            addMsg(pType,pCors);
        }
    }

    public void addMsg(String type, String corps) {
        if (msgs.containsKey(type)) {
            msgs.put(type, msgs.get(type)+", "+corps);
        } else {
            msgs.put(type, corps);
        }
    }

    @Override
    public String toString() {
        ArrayList<String> messageToEncode = new ArrayList<>();
        String paire = "";
        for (Map.Entry<String,String> entry : msgs.entrySet()) {
            paire = "\"" + entry.getKey() + "\" : ["+entry.getValue()+" ]";
            messageToEncode.add(paire);
        }
        return "{ "+ TextUtils.join(", ", messageToEncode)+" }";
    }
}
