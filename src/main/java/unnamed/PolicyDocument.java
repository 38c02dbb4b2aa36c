/*
 * Parses a policies XML document into a list of Policy objects and writes such a list back out as
 * XML. parse configures a shared XMLReader with this class as its content, error and lexical
 * handler. startElement creates a Policy for each policy element, appends it to the list, and
 * routes later content events to it until its endElement returns control. startDTD records the
 * DOCTYPE, so that write can reproduce it and error and fatalError can reject validation without
 * one. write emits the XML declaration, the DOCTYPE and a policies element enclosing each Policy.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/*
 * Instances of a PolicyDocument are not thread-safe.  Using an instance
 * of this class across multiple threads will lead to indeterminate results.
 */
public final class PolicyDocument extends DefaultHandler implements Cloneable,
        PolicyContainer, PolicyNode, LexicalHandler {


    /**
     * Policy objects in document order. write casts every entry to Policy, so anything added
     * through addPolicy must be a Policy for the document to be written.
     */
    private List policies;
    /**
     * DOCTYPE declaration that write outputs; it is "" when the input had none, which leaves a
     * blank line after the XML declaration.
     */
    private String doctype;
    /**
     * Lets only the first policies element be handled as the root; a later one falls through to
     * the policy check and is ignored.
     */
    private boolean rootSeen = false;


    /**
     * Node receiving content events. parse sets it to this, startElement switches it to a new
     * Policy, and that Policy's endElement sets it back through setParent.
     */
    private PolicyNode currentHandler;
    private PolicyNode parent;
    private boolean hasDoctype;
    private boolean validating;
    private Map namespaces;
    /**
     * Static, so shared by every parse call. The resolver is installed on the reader only when
     * non-null, and errorHandler receives the warnings and errors that error and fatalError do not
     * turn into exceptions.
     */
    private static EntityResolver entityResolver;
    private static ErrorHandler errorHandler;
    private static PolicyDocument instance = null;



    /**
     * Returns a new, empty document; parse then sets its handler fields before use.
     */
    public static PolicyDocument createInstance() {

        try {
            if (false) {
                throw (CloneNotSupportedException) null;
            }
            return new PolicyDocument();

        } catch (CloneNotSupportedException e) {

            return null;
        }

    }

    public PolicyDocument() {

        policies = new LinkedList();
        doctype = "";
        hasDoctype = false;
        validating = false;
        namespaces = new HashMap();
    }


    /**
     * Returns the internal list itself, so changes made through it change what write outputs.
     */
    @Override
    public final List getPolicies() {
        return policies;
    }


    @Override
    public final void addPolicy(PolicyElement policy) {
        policies.add(policy);
    }

    /**
     * Encodes as UTF-8 to match the declaration written first. It closes the writer at the end,
     * which also closes out, so the stream cannot be used after this call.
     */
    @Override
    public final void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");

        PolicyDocument xml = this;

        writer.write("<?xml version=\"1.0\" ");
        writer.write("encoding=\"UTF-8\"?>\n\n");
        writer.write(xml.doctype);
        writer.write("\n");
        xml.writePolicies(writer, "");
        writer.flush();
        writer.close();
    }


    /**
     * Each child gets the indent plus two spaces; with the top-level indent "" every policy line
     * starts with two spaces.
     */
    private void writePolicies(Writer writer, String indent)
            throws IOException {
        writer.write(indent);
        writer.write("<policies");


        Iterator keys = namespaces.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String uri = (String) namespaces.get(key);
            writer.write(" xmlns");
            if (!key.trim().equals("")) {
                writer.write(":");
                writer.write(key);
            }
            writer.write("=\"");
            writer.write(uri);
            writer.write("\"\n        ");
        }

        writer.write(">");

        writer.write("\n");

        Iterator children = policies.iterator();

        while (children.hasNext()) {
            // Throws ClassCastException if a non-Policy element is in the list.
            Policy child = (Policy) children.next();

            child.writePolicy(writer,
                    new StringBuffer(indent).append("  ").toString());
        }

        writer.write(indent);
        writer.write("</policies>\n");
    }


    public static void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }


    /**
     * Returns the populated PolicyDocument as a PolicyContainer. Handler setup failures and parse
     * failures both surface as IOException carrying only the SAX message.
     */
    public static PolicyContainer parse(Reader inputReader, boolean validate)
            throws IOException {

        PolicyDocument parser = PolicyDocument.createInstance();

        parser.validating = validate;
        // The new document starts as its own handler with no parent, so its endElement does
        // nothing until a Policy takes over.
        parser.currentHandler = parser;
        parser.parent = null;
        System.getProperty("org.xml.sax.driver",
                "org.apache.xerces.parsers.SAXParser");

        XMLReader reader = null;

        // The reader comes from AppResources and is reused across calls, so each parse replaces
        // its handlers and features. The entity resolver is replaced only when one is set;
        // otherwise the reader keeps whatever resolver it already had.
        try {

            // Use the shared parser.
            reader = AppResources.xmlReader;

            // Set parser handlers
            if (entityResolver != null) {
                reader.setEntityResolver(entityResolver);
            }

            // Errors go to this document, so that error and fatalError can apply the
            // missing-DOCTYPE rule before forwarding. The lexical-handler property set next is
            // what makes startDTD fire and fill doctype.
            reader.setErrorHandler(parser);

            // Set parser properties
            reader.setProperty("http://xml.org/sax/properties/lexical-handler",
                    parser);

            // Set content callbacks
            reader.setContentHandler(parser);

        } catch (SAXException e2) {
            // Any SAXException while installing handlers or the property, including one for an
            // unsupported property, becomes an IOException.
            throw new IOException(new StringBuilder("Could not load XML parser: ").append(e2.getMessage()).toString());
        }

        // Create input source and parse.
        InputSource input = new InputSource(inputReader);

        // Features are set on every call. Namespace processing on and prefixes off make localName
        // carry the unprefixed name that startElement compares, and external entities are not
        // loaded. A feature the reader does not recognize raises a SAXException, reported below as
        // a parse error.
        try {

            reader.setFeature("http://xml.org/sax/features/validation",
                    new Boolean(validate));

            reader.setFeature("http://xml.org/sax/features/namespaces",
                    true);

            reader.setFeature(
                    "http://xml.org/sax/features/namespace-prefixes",
                    false);

            reader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);

            reader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);

            reader.parse(input);

            return parser;

        } catch (SAXException saxe) {

            throw new IOException(new StringBuilder("Error parsing XML document: ")
                    .append(saxe.getMessage()).toString());
        }

    }

    @Override
    public final PolicyNode getParent() {
        return parent;
    }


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

        PolicyNode handler;

        PolicyDocument xml = this;

        // Forwards to the active Policy while one is open, so a nested policy element reaches that
        // Policy, which ignores it, rather than starting a new one.
        if ((handler = xml.currentHandler) != xml) {
            handler.startElement(namespaceURI, localName, qualifiedName,
                    attributes);
            return;
        }

        if (localName.equals("policies") && !rootSeen) {
            int length = attributes.getLength();
            for (int i = 0; i < length; i++) {
                String name = attributes.getLocalName(i);
                String value = attributes.getValue(i);
            }

            rootSeen = true;
            return;
        } else if (localName.equals("policy")) {


            // A policy element is accepted whether or not it sits inside policies.
            // child.currentHandler must equal child before the call; otherwise its startElement
            // would forward to null. The child reads its own attributes and is added to the list
            // at once, before its content arrives.
            Policy child = Policy.createInstance();

            child.parent = xml.currentHandler;
            child.currentHandler = child;
            xml.currentHandler = child;
            child.startElement(namespaceURI, localName, qualifiedName,
                    attributes);
            policies.add(child);
            return;
        }
    }


    @Override
    public final void endElement(String namespaceURI, String localName,
                                 String qualifiedName)
            throws SAXException {

        PolicyNode handler;

        PolicyDocument xml = this;

        if ((handler = xml.currentHandler) != xml) {
            handler.endElement(namespaceURI, localName, qualifiedName);
            return;
        }
        PolicyNode parent;
        xml = this;
        // At document level currentHandler is this and parent is null, so end tags outside a
        // policy change nothing.
        if ((parent = xml.currentHandler.getParent()) != null) {
            parent.setParent(parent);
        }
    }


    @Override
    public final void characters(char[] chars, int start, int length)
            throws SAXException {

        PolicyNode handler;

        PolicyDocument xml = this;

        if ((handler = xml.currentHandler) != xml) {
            handler.characters(chars, start, length);
            return;
        }



        // Character data outside any policy element is not stored.
        String str = (new String(chars, start, length)).trim();

    }


    @Override
    public final void comment(char[] ch, int start, int length)
            throws SAXException {
    }


    @Override
    public final void warning(SAXParseException exception)
            throws SAXException {
        // Warnings go only to the static errorHandler; with none set, they are ignored.
        if (errorHandler != null) {
            errorHandler.warning(exception);
        }
    }


    @Override
    public final void error(SAXParseException exception)
            throws SAXException {
        // With validation on and no DOCTYPE seen by startDTD, the first error aborts parsing with
        // this message, which parse wraps in an IOException. Otherwise the error is forwarded, or
        // ignored when no errorHandler is set.
        if (validating && !hasDoctype) {
            throw new SAXException("Validation is turned on, "
                    + "but no DTD has been specified in the input XML "
                    + "document. Please supply a DTD through a DOCTYPE "
                    + "reference.");
        }

        if (errorHandler != null) {
            errorHandler.error(exception);
        }
    }


    @Override
    public final void fatalError(SAXParseException exception)
            throws SAXException {
        // Applies the same missing-DOCTYPE rule as error, then forwards to errorHandler.fatalError
        // when one is set.
        if (validating && !hasDoctype) {
            throw new SAXException("Validation is turned on, "
                    + "but no DTD has been specified in the input XML "
                    + "document. Please supply a DTD through a DOCTYPE "
                    + "reference.");
        }

        if (errorHandler != null) {
            errorHandler.fatalError(exception);
        }
    }


    @Override
    public final void startDTD(String name, String publicId, String systemId)
            throws SAXException {

        // For name policies with no public id and system id p.dtd, the result is <!DOCTYPE
        // policies SYSTEM "p.dtd">. With public id X it is <!DOCTYPE policies PUBLIC "X" "p.dtd">,
        // because SYSTEM is written only when there is no public id.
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
            doctype = sb.toString();
        } else {
            // A nameless DOCTYPE resets doctype to "" but leaves hasDoctype as it was.
            doctype = "";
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
