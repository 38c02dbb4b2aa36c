/*
 * Holds one policy element's eight string attributes and its character data, fills them from SAX
 * events, and writes them back as XML. PolicyDocument creates an instance for each policy element,
 * sets its parent and currentHandler, and forwards parse events to it while it is the active
 * handler. startElement reads the attributes, characters accumulates text, and endElement hands
 * control back to the parent. Each setter also sets a has-flag, and writePolicy emits only the
 * attributes whose flag is set. The tag is then closed either with a text body and a closing tag
 * or as a self-closing tag.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Instances of a Policy are not thread-safe.  Using an instance
 * of this class across multiple threads will lead to indeterminate results.
 */
public final class Policy extends DefaultHandler
        implements Cloneable, PolicyElement, PolicyNode, LexicalHandler {

    /**
     * Each value field is paired with a has-flag that only its setter sets to true. writePolicy
     * tests the flag, not the value, so calling a setter with null still writes the attribute, as
     * an empty string produced by escapeXml.
     */
    private String limitToIpAddressCIDR;
    private boolean hasCidr;
    private String name;
    private boolean hasName;
    private String type;
    private boolean hasType;
    private String description;
    private boolean hasDescription;
    private String resourcePath;
    private boolean hasResourcePath;
    private String privateKeyFile;
    private boolean hasPrivateKeyFile;
    private String keyPairId;
    private boolean hasKeyPairId;
    private String subType;
    private boolean hasSubType;

    /**
     * Null until characters or endElement assigns it; writePolicy chooses the tag form by whether
     * it is null.
     */
    private String text;        // Trimmed character data of the element.


    /**
     * Guards startElement so that only the first policy element reaching this handler has its
     * attributes read; later ones are ignored.
     */
    private boolean rootSeen = false;

    /**
     * Set by startDTD when a DOCTYPE with a non-empty name is reported to this handler.
     */
    private boolean hasDoctype;
    private boolean validating;
    /**
     * Prefix-to-URI map filled by startPrefixMapping; writePolicy emits every entry as an xmlns
     * attribute on the policy tag.
     */
    private Map namespaces;
    private static Policy instance = null;

    // processing elements
    PolicyNode currentHandler;
    /**
     * Node that endElement returns control to; PolicyDocument sets it, and currentHandler,
     * directly through package access when it creates the instance. currentHandler is the node
     * that events are forwarded to, and it equals this while the policy is being parsed.
     */
    PolicyNode parent;

    /**
     * Returns a new, unconfigured Policy. A caller that feeds it parse events must first set
     * parent and currentHandler, as PolicyDocument.startElement does.
     */
    public static Policy createInstance() {

        try {
            if (false) {
                throw (CloneNotSupportedException) null;
            }
            return new Policy();

        } catch (CloneNotSupportedException e) {

            return null;
        }

    }

    /**
     * Starts with every has-flag false, no namespaces and null text, so a new instance writes a
     * bare <policy/> until setters or parse events give it content.
     */
    public Policy() {
        this.hasCidr = false;
        this.hasName = false;
        this.hasType = false;
        this.hasDescription = false;
        this.hasResourcePath = false;
        this.hasPrivateKeyFile = false;
        this.hasKeyPairId = false;
        this.hasSubType = false;
        this.hasDoctype = false;
        this.validating = false;
        this.namespaces = new HashMap();
    }


    @Override
    public final String getLimitToIpAddressCIDR() {
        return this.limitToIpAddressCIDR;
    }


    @Override
    public final void setLimitToIpAddressCIDR(String limitToIpAddressCIDR) {

        this.limitToIpAddressCIDR = limitToIpAddressCIDR;
        this.hasCidr = true;
    }


    @Override
    public final String getName() {
        return this.name;
    }


    @Override
    public final void setName(String name) {

        this.name = name;
        this.hasName = true;
    }


    @Override
    public final String getType() {
        return this.type;
    }


    @Override
    public final void setType(String type) {

        this.type = type;
        this.hasType = true;
    }


    @Override
    public final String getDescription() {
        return this.description;
    }


    @Override
    public final void setDescription(String description) {

        this.description = description;
        this.hasDescription = true;
    }


    @Override
    public final String getResourcePath() {
        return this.resourcePath;
    }


    @Override
    public final void setResourcePath(String resourcePath) {

        this.resourcePath = resourcePath;
        this.hasResourcePath = true;
    }


    @Override
    public final String getPrivateKeyFile() {
        return this.privateKeyFile;
    }


    @Override
    public final void setPrivateKeyFile(String privateKeyFile) {

        this.privateKeyFile = privateKeyFile;
        this.hasPrivateKeyFile = true;
    }


    @Override
    public final String getKeyPairId() {
        return this.keyPairId;
    }


    @Override
    public final void setKeyPairId(String keyPairId) {

        this.keyPairId = keyPairId;
        this.hasKeyPairId = true;
    }


    @Override
    public final String getSubType() {
        return this.subType;
    }


    @Override
    public final void setSubType(String subType) {

        this.subType = subType;
        this.hasSubType = true;
    }


    /**
     * Writes the policy element at the given indent: namespace declarations first, then each
     * flagged attribute in a fixed order, escaped with escapeXml, then the body. The writer is
     * neither flushed nor closed here; PolicyDocument.write does that after all policies.
     */
    protected final void writePolicy(Writer writer, String indent)
            throws IOException {

        writer.write(indent);

        writer.write("<policy");


        Iterator keys = namespaces.keySet().iterator();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            String uri = (String) namespaces.get(key);
            writer.write(" xmlns");
            // A blank prefix denotes the default namespace and is written as xmlns="uri"; a prefix
            // p gives xmlns:p="uri". The URI is written without escaping, and each declaration is
            // followed by a newline and spaces.
            if (!key.trim().equals("")) {
                writer.write(":");
                writer.write(key);
            }
            writer.write("=\"");
            writer.write(uri);
            writer.write("\"\n        ");
        }

        if (hasCidr) {
            writer.write(" limitToIpAddressCIDR=\"");
            writer.write(escapeXml(this.limitToIpAddressCIDR));
            writer.write("\"");
        }

        if (hasName) {
            writer.write(" name=\"");
            writer.write(escapeXml(this.name));
            writer.write("\"");
        }

        if (hasType) {
            writer.write(" type=\"");
            writer.write(escapeXml(this.type));
            writer.write("\"");
        }

        if (hasDescription) {
            writer.write(" description=\"");
            writer.write(escapeXml(this.description));
            writer.write("\"");
        }

        if (hasResourcePath) {
            writer.write(" resourcePath=\"");
            writer.write(escapeXml(this.resourcePath));
            writer.write("\"");
        }

        if (hasPrivateKeyFile) {
            writer.write(" privateKeyFile=\"");
            writer.write(escapeXml(this.privateKeyFile));
            writer.write("\"");
        }

        if (hasKeyPairId) {
            writer.write(" keyPairId=\"");
            writer.write(escapeXml(this.keyPairId));
            writer.write("\"");
        }

        if (hasSubType) {
            writer.write(" subType=\"");
            writer.write(escapeXml(this.subType));
            writer.write("\"");
        }
        Policy xml = this;
        // Text presence, not emptiness, chooses the form: null gives a self-closing tag, while ""
        // gives an empty open/close pair.
        if (xml.text != null) {
            writer.write(">");

            String cdata = this.text;

            // Text that starts with <![CDATA[ and also ends with ]]> is written unchanged. Any
            // other text is entity-escaped by the same rules as escapeXml; for example, "a<b&c"
            // becomes "a&lt;b&amp;c".
            if (cdata == null) {
                cdata = "";
            } else if (!cdata.startsWith("<![CDATA[") ||
                               !cdata.endsWith("]]>")) {

                String value = cdata;

                // Each hit splices the entity into value in place of the character, and the loop
                // then continues from the character after the entity's leading '&'. The inserted
                // entity text contains none of the five escaped characters, so it is not escaped
                // again.
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if (c == '<') {
                        value = new StringBuffer(value.substring(0, i))
                                        .append("&lt;")
                                        .append(value.substring(i + 1))
                                        .toString();
                    } else if (c == '>') {
                        value = new StringBuffer(value.substring(0, i))
                                        .append("&gt;")
                                        .append(value.substring(i + 1))
                                        .toString();
                    } else if (c == '&') {
                        value = new StringBuffer(value.substring(0, i))
                                        .append("&amp;")
                                        .append(value.substring(i + 1))
                                        .toString();
                    } else if (c == '\"') {
                        value = new StringBuffer(value.substring(0, i))
                                        .append("&quot;")
                                        .append(value.substring(i + 1))
                                        .toString();
                    } else if (c == '\'') {
                        value = new StringBuffer(value.substring(0, i))
                                        .append("&apos;")
                                        .append(value.substring(i + 1))
                                        .toString();
                    }
                }

                cdata = value;
            }

            writer.write(cdata);

            writer.write("</policy>\n");

        } else {
            writer.write("/>\n");
        }
    }


    /**
     * Returns "" for null; otherwise replaces <, >, &, " and ' with their predefined XML entities,
     * rebuilding the string at each hit. For example, with "x&y" the '&' at index 1 becomes
     * "&amp;", and i then steps over "amp;", which matches no test, giving "x&amp;y".
     */
    private static String escapeXml(String str) {
        String value = str;

        if (str == null)
            return "";

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '<') {
                value = new StringBuffer(value.substring(0, i))
                                .append("&lt;")
                                .append(value.substring(i + 1))
                                .toString();
            } else if (c == '>') {
                value = new StringBuffer(value.substring(0, i))
                                .append("&gt;")
                                .append(value.substring(i + 1))
                                .toString();
            } else if (c == '&') {
                value = new StringBuffer(value.substring(0, i))
                                .append("&amp;")
                                .append(value.substring(i + 1))
                                .toString();
            } else if (c == '\"') {
                value = new StringBuffer(value.substring(0, i))
                                .append("&quot;")
                                .append(value.substring(i + 1))
                                .toString();
            } else if (c == '\'') {
                value = new StringBuffer(value.substring(0, i))
                                .append("&apos;")
                                .append(value.substring(i + 1))
                                .toString();
            }
        }

        return value;
    }

    @Override
    public final PolicyNode getParent() {
        return parent;
    }


    /**
     * Assigns currentHandler, not parent. endElement calls it on the parent with the parent
     * itself, which makes the parent handle the following events again.
     */
    @Override
    public final void setParent(PolicyNode parent) {
        this.currentHandler = parent;
    }

    @Override
    public final void startDocument()
            throws SAXException {
    }

    @Override
    public final void setDocumentLocator(Locator l) {
    }


    /**
     * Records each prefix mapping reported to this handler so that writePolicy can reproduce it; a
     * repeated prefix keeps the last URI.
     */
    @Override
    public final void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        namespaces.put(prefix, uri);
    }


    @Override
    public final void startElement(String namespaceURI, String localName,
                                   String qualifiedName,
                                   Attributes attributes)
            throws SAXException {

        Policy xml = this;

        PolicyNode handler;

        // currentHandler differs from this only if something sets it to another node.
        // PolicyDocument sets it to this, so in that flow every event forwarded to the policy is
        // handled below.
        if ((handler = xml.currentHandler) != xml) {
            handler.startElement(namespaceURI, localName, qualifiedName,
                    attributes);
            return;
        }

        // Other elements, and any policy element after the first, get no processing. Attributes
        // are matched by local name, so with namespace processing on a prefixed p:name still sets
        // name; unrecognized names are skipped.
        if (localName.equals("policy") && !rootSeen) {
            int length = attributes.getLength();
            for (int i = 0; i < length; i++) {
                String name = attributes.getLocalName(i);
                String value = attributes.getValue(i);

                if (name.equals("limitToIpAddressCIDR")) {
                    setLimitToIpAddressCIDR(value);
                }

                if (name.equals("name")) {
                    setName(value);
                }

                if (name.equals("type")) {
                    setType(value);
                }

                if (name.equals("description")) {
                    setDescription(value);
                }

                if (name.equals("resourcePath")) {
                    setResourcePath(value);
                }

                if (name.equals("privateKeyFile")) {
                    setPrivateKeyFile(value);
                }

                if (name.equals("keyPairId")) {
                    setKeyPairId(value);
                }

                if (name.equals("subType")) {
                    setSubType(value);
                }
            }


            rootSeen = true;
            return;
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName,
                                 String qualifiedName)
            throws SAXException {

        Policy xml = this;

        PolicyNode handler;

        if ((handler = xml.currentHandler) != xml) {
            handler.endElement(namespaceURI, localName, qualifiedName);
            return;
        }

        // Makes text non-null, so a parsed policy is always written as <policy ...></policy>, even
        // when it had no character data.
        if (xml.text == null) {
            xml.text = "";
        }


        PolicyNode parent;
        xml = this;
        // currentHandler is this here, so getParent returns the node PolicyDocument stored.
        // Calling setParent(parent) on that node sets its currentHandler back to itself, which
        // ends delegation. This runs on any end tag that reaches the policy, including that of a
        // nested element.
        if ((parent = xml.currentHandler.getParent()) != null) {
            parent.setParent(parent);
        }
    }


    @Override
    public final void characters(char[] chars, int start, int length)
            throws SAXException {

        Policy xml = this;

        PolicyNode handler;

        if ((handler = xml.currentHandler) != xml) {
            handler.characters(chars, start, length);
            return;
        }



        // Each chunk is trimmed before it is appended, so whitespace at chunk edges is lost: the
        // chunks "a " and " b" become "ab". A SAX parser may split one text run into several
        // chunks, so where the split falls can change the result.
        String str = (new String(chars, start, length)).trim();


        if (text == null) {
            text = str;
        } else {
            text = new StringBuffer(text).append(str).toString();
        }
    }

    @Override
    public final void comment(char[] ch, int start, int length)
            throws SAXException {
    }

    /**
     * Warnings, errors and fatal errors reported to this handler are ignored without throwing, so
     * parsing continues.
     */
    @Override
    public final void warning(SAXParseException exception)
            throws SAXException {
    }

    @Override
    public final void error(SAXParseException exception)
            throws SAXException {
    }

    @Override
    public final void fatalError(SAXParseException exception)
            throws SAXException {
    }

    @Override
    public final void startDTD(String name, String publicId, String systemId)
            throws SAXException {

        // A DOCTYPE with a non-empty name sets hasDoctype; a null or empty name leaves it
        // unchanged.
        if ((name != null) && !name.equals("")) {
            hasDoctype = true;
            StringBuffer sb = new StringBuffer();
            boolean didPublic = false;
            sb.append("<!DOCTYPE ").append(name);
            if ((publicId != null) && !publicId.equals("")) {
                sb.append(" PUBLIC \"").append(publicId).append("\"");
                didPublic = true;
            }
            if ((systemId != null) && !systemId.equals("")) {
                if (!didPublic) {
                    sb.append(" SYSTEM");
                }
                sb.append(" \"").append(systemId).append("\"");
            }
            sb.append(">");

        }
    }

    @Override
    public final void endDTD()
            throws SAXException {
    }

    @Override
    public final void startEntity(String name)
            throws SAXException {
    }

    @Override
    public final void endEntity(String name)
            throws SAXException {
    }

    /**
     * CDATA boundaries are not tracked; text inside a CDATA section reaches characters like any
     * other text.
     */
    @Override
    public final void startCDATA()
            throws SAXException {
    }

    @Override
    public final void endCDATA()
            throws SAXException {
    }


}
