/*
 * Loads an achievement id table from an XML config and serves lookups from it through one shared
 * instance. loadConfig parses the stream and looks at each direct child of the root element. For
 * each one named achievements, it replaces the table with that element's children, taking each
 * child's key and value attributes as one entry. Lookups map a key to its value. Parse errors go
 * to Error.processException and leave whatever was loaded before the failure.
 */
package com.norrivik.thirdpartylibs;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class AwardsHelper {
    static AwardsHelper mInstance = new AwardsHelper();

    private final Map<String, String> mAchivements = new HashMap<String, String>();


    private AwardsHelper() {
    }

    static AwardsHelper getHelper() {
        return mInstance;
    }

    void loadConfig(InputStream is) {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder db = f.newDocumentBuilder();
            Document d = db.parse(is);

            Element e = d.getDocumentElement();
            NodeList nodeList = e.getChildNodes();
            for(int i = 0; i < nodeList.getLength(); ++i) {
                Node node = nodeList.item(i);

                if(node.getNodeName().equals("achievements"))
                {
                    loadAchievements(node);
                }
            }
        } catch (Exception e) {
            Error.processException(null, e);
        }
    }

    private void loadAchievements(Node node) {
        loadKeyValueMap(mAchivements, node);
    }

    /**
     * Load key-value map from xml node into given cache map.
     *
     * Keys and values parsed as strings
     */
    private static void loadKeyValueMap(Map<String, String> cache, Node root) {
        // Cleared first, so a second achievements element replaces the first rather than merging
        // with it.
        cache.clear();

        NodeList items = root.getChildNodes();
        for (int i = 0; i < items.getLength(); ++i) {
            Node itemNode = items.item(i);

            // Text and comment nodes, such as whitespace between elements, have no attribute map
            // and are skipped.
            NamedNodeMap params = itemNode.getAttributes();

            if (params != null) {
                // If an element lacks a key or value attribute, getNamedItem returns null and this
                // line throws. loadConfig catches it, keeping entries already put and skipping the
                // rest.
                String k = params.getNamedItem("key").getNodeValue();
                String v = params.getNamedItem("value").getNodeValue();

                // For duplicate keys, the last value wins.
                cache.put(k, v);
            }
        }
    }

    public String getAchievementId(String achievemntId) {
        return mAchivements.get(achievemntId);
    }

    public Collection<String> getAchievementsIds() {
        // Returns the map's live values view, so it reflects later reloads.
        return mAchivements.values();
    }
}
