package jp.selmetia.app.Selmetia0021.Util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an XML property list. A dict becomes a HashMap, an array an ArrayList and any other value
 * the String of its text.
 */
public class PlistParser {

    /**
     * Returns the root object of the plist, or null when the stream can't be read or parsed.
     */
    public Object parse(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            parser.nextTag(); // <plist>
            parser.nextTag();
            return parseValue(parser);
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the value whose start tag is the current event and ends on its end tag.
     */
    private Object parseValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getName().equals("dict")) {
            HashMap<String, Object> dict = new HashMap<String, Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String key = parser.nextText();
                parser.nextTag();
                dict.put(key, parseValue(parser));
            }
            return dict;
        } else if (parser.getName().equals("array")) {
            ArrayList<Object> array = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(parseValue(parser));
            }
            return array;
        }
        return parser.nextText();
    }
}
