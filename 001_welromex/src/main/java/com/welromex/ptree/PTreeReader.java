/*
 * Rebuilds a tiny tree from a PTree byte stream read through DataInputStream. readTree checks a
 * fixed signature and version, reads four counts, and loads the name table through handleNames
 * into the names map. It then reads one header byte per node and replays that node as builder
 * events. The depth in each header decides how many open elements to end before the node, so an
 * element is closed only when a later node sits at the same or a shallower depth. readAttribute,
 * readVariableInt and readText decode the parts of a node, and allocate maps stored name and type
 * codes to name pool codes through names.
 */
package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.sort.IntToIntHashMap;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.CopyOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.CompressedWhitespace;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.Type;

/**
 * The PTreeReader (Persistent Tree reader) is a component that reads a tree in PTree format
 * from a data stream and builds a TinyTree in memory.
 */

public class PTreeReader {

    /**
     * The stream must be positioned at the start of a PTree. A format error raises PTreeException,
     * and a truncated stream raises the EOFException thrown by DataInputStream.
     */
    public DocumentInfo readTree(DataInputStream in, String systemId, Configuration config)
    throws IOException, XPathException {

        NamePool pool = config.getNamePool();

        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(config.makePipelineConfiguration());

        // The first int must equal a fixed signature value; otherwise the input is rejected before
        // anything is built.
        int signature = in.readInt();
        if (signature != -1091982307) {
            throw new PTreeException("Input file is not a Saxon PTree");
        }
        int version = in.readInt();
        if (version != 0) {
            throw new PTreeException("Input PTree is an unsupported version (" + version + ")");
        }
        // A third header int is read and skipped to reach the counts.
        in.readInt();

        // The counts sit at fixed positions in this order, and readCount rejects a negative value
        // with IOException.
        int numberOfNodes = readCount(in);
        int numberOfAttributes = readCount(in);
        int numberOfNamespaces = readCount(in);
        int textLength = readCount(in);

        builder.open();

        // The name table follows the counts and must be read before the node loop, since element
        // and attribute codes index into it.
        handleNames(in, pool);

        int currentDepth = 0;
        boolean previousElement = false;
        for (int i=0; i<numberOfNodes; i++) {
            // Header byte: bits 7-6 give the depth code and the low four bits the node kind. Depth
            // code 0 keeps the previous node's depth, 1 goes one deeper, 2 reads the depth from
            // the next byte and 3 from the next four bytes.
            int header = in.readUnsignedByte();
            int depthCode = (header>>6)&3;
            int depth = 0;
            if (depthCode==0) {
                depth = currentDepth;
            } else if (depthCode==1) {
                depth = currentDepth + 1;
            } else if (depthCode == 2) {
                depth = in.readUnsignedByte();
            } else if (depthCode == 3) {
                depth = in.readInt();
            }
            int nodeKind = (header & 0xf);
            // A node at the same or a shallower depth than the previous one ends open elements.
            // For example, with elements open at depths 1, 2 and 3 and the last node an element at
            // depth 3, a node at depth 1 ends the depth-3 element through previousElement and two
            // more through the loop, which makes it a sibling of the depth-1 element.
            if (depth < currentDepth+1) {
                // terminate any child elements
                if (previousElement) {
                    builder.endElement();
                }
                for (int level = 0; level < currentDepth - depth; level++) {
                    builder.endElement();
                }
            }
            currentDepth = depth;
            // Cleared for every node and set again only in the ELEMENT case, so it records whether
            // the node just read left an element open.
            previousElement = false;
            switch (nodeKind) {
                case Type.COMMENT: {
                    // comment
                    CharSequence comment =
                        readText(in);
                    builder.comment(comment, 0, 0);
                    break;
                }
                case Type.DOCUMENT:
                    // document
                    builder.startDocument(0);
                    break;

                case Type.TEXT:
                {
                    // text
                    CharSequence value = in.readUTF();
                    // An empty string from readUTF is taken as a marker that the value follows as
                    // readText chunks, since one readUTF string holds at most 65535 encoded bytes.
                    if (value.length() == 0) {
                        value = readText(in);
                    }
                    builder.characters(value, 0, 1024);
                    break;
                }
                case Type.WHITESPACE_TEXT:
                {
                    // compressed whitespace text
                    byte count = in.readByte();
                    long bits = 0;
                    for (int byteIndex=0; byteIndex<count; byteIndex++) {
                        byte byteValue = in.readByte();
                        bits = (bits << 8) | ((long)byteValue & 0xff);
                    }
                    bits = bits << (8*(8-count));
                    CompressedWhitespace cws = new CompressedWhitespace(bits);
                    builder.characters(cws, 0, 1024);
                    break;
                }
                case Type.PROCESSING_INSTRUCTION:
                {
                    // processing instruction
                    String piname = in.readUTF();
                    CharSequence pidata = readText(in);
                    builder.processingInstruction(piname, pidata, 0, 0);
                    break;
                }
                case Type.ELEMENT:
                {
                    // element
                    int opt = in.readUnsignedByte();
                    int nameCodeSize = ((opt>>6)&3)+1;
                    boolean hasAttributes = ((opt>>5)&1) != 0;
                    boolean hasNamespaces = ((opt>>4)&1) != 0;
                    int typeCodeSize = ((opt>>2)&3);
                    int nc = readVariableInt(in, nameCodeSize);
                    int tc = -1;
                    if (typeCodeSize > 0) {
                        tc = readVariableInt(in, typeCodeSize);
                    }
                    // The stored type code is remapped through the name table like a name. A
                    // result of -1 (no type) becomes xs:untyped, any other result is cut to its
                    // fingerprint, and a type the configuration does not know falls back to
                    // xs:anyType.
                    int newtc = allocate(tc);
                    if (newtc==-1){
                        newtc = StandardNames.XS_UNTYPED;
                    } else {
                        newtc &= NamePool.FP_MASK;
                    }
                    if (config.getSchemaType(newtc)==null) {
                        newtc = StandardNames.XS_ANY_TYPE;
                    }
                    // The element is started here but not ended; that waits for a later node at
                    // the same or a shallower depth, or for the loop after the last node.
                    builder.startElement(allocate(nc), newtc, 0, 0);
                    if (hasNamespaces) {
                        // The number of namespaces
                        int nrOfNamespaces = in.readUnsignedShort();
                        // Namespaces are stored as literal prefix and URI pairs rather than
                        // name-table indexes, and are allocated straight in the pool.
                        for (int n=0; n<nrOfNamespaces; n++) {
                            String prefix = in.readUTF();
                            String uri = in.readUTF();
                            int nscode = pool.allocateNamespaceCode(prefix, uri);
                            builder.namespace(nscode, 0);
                        }
                    }
                    if (hasAttributes) {
                        int nrOfAttributes = in.readUnsignedShort();
                        for (int attributeIndex=0; attributeIndex<nrOfAttributes; attributeIndex++) {
                            // Namespaces and then attributes are sent right after startElement,
                            // before any child node is read.
                            readAttribute(in, builder, config);
                        }
                    }
                    // Marks an element left open, so the next node's depth check ends it if that
                    // node is not its child.
                    previousElement = true;
                    break;
                }
                // Stopper and parent-pointer nodes build nothing, but their depth has already
                // updated currentDepth and ended elements like any other node.
                case Type.STOPPER:
                    break;
                case Type.PARENT_POINTER:
                    break;
                default:
                    throw new PTreeException("Unknown node kind " + nodeKind + " in PTree");
            }
        }

        // After the last node, endElement is called currentDepth times, the depth of the last node
        // read, before the document is ended.
        for (int i=0; i<currentDepth; i++) {
            builder.endElement();
        }
        builder.endDocument();
        builder.close();
        // The root is the document node started in the DOCUMENT case; the system ID and
        // configuration are set on it before it is returned.
        TinyDocumentImpl doc = (TinyDocumentImpl)builder.getCurrentRoot();
        doc.setSystemId(systemId);
        doc.setConfiguration(config);

        return doc;
    }

    /**
     * Reads one attribute after its element's startElement and namespaces. Option byte: bits 7-6
     * hold the name code size minus one, bits 5-4 the type code size (0 for none), and bit 3
     * whether a value follows.
     */
    private void readAttribute(DataInputStream in,
                                  TinyBuilder builder, Configuration config) throws IOException, XPathException {
        int opt = in.readUnsignedByte();
        int nameCodeSize = ((opt>>6)&3)+1;
        int typeCodeSize = ((opt>>4)&3);
        int nameCode = readVariableInt(in, nameCodeSize);
        int typeCode = -1;
        if (typeCodeSize > 0) {
            // Unlike the element path, the type code is cut to its fingerprint before it is
            // remapped.
            typeCode = readVariableInt(in, typeCodeSize) & NamePool.FP_MASK;
        }
        boolean valueExists = ((opt>>3)&1) != 0;
        // Without the value flag the attribute gets the empty string; an empty UTF value means the
        // text follows as readText chunks, as for text nodes.
        CharSequence value = "";
        if (valueExists) {
            value = in.readUTF();
            if (value.length() == 0) {
                value = readText(in).toString();
            }
        }

        int newtc = allocate(typeCode);
        // No type, or a type the configuration does not know, becomes xs:untypedAtomic.
        if (newtc == -1 || config.getSchemaType(newtc)==null) {
            newtc = StandardNames.XS_UNTYPED_ATOMIC;
        }
        builder.attribute(allocate(nameCode), newtc, value, 0, 0);
    }

    /**
     * Reads each name as a prefix index, a URI index and a local name, then the prefix list and
     * the URI list. The triples are held until both lists are read because their indexes point
     * forward into them. An empty string is appended to each list, so an index equal to the count
     * read means no prefix or no namespace: with 2 prefixes read, index 2 gives the empty prefix.
     * A larger index throws IOException. Name i of the stream is stored in names against its pool
     * name code.
     */
    private void handleNames(DataInputStream in, NamePool pool) throws IOException {

        int numberOfNames = readCount(in);
        List tempMap = new ArrayList();
        for (int i=0; i<numberOfNames; i++) {
            int prefixCode = in.readUnsignedShort();
            int uriCode = in.readUnsignedShort();
            String localName = in.readUTF();
            Object[] triple = new Object[]{prefixCode, uriCode, localName};
            tempMap.add(triple);
        }

        int numberOfPrefixes = readCount(in);
        List prefixes = new ArrayList();
        for (int prefixIndex=0; prefixIndex<numberOfPrefixes; prefixIndex++) {
            prefixes.add(in.readUTF());
        }
        prefixes.add("");

        int numberOfURIs = readCount(in);
        List uris = new ArrayList();
        for (int uriIndex=0; uriIndex<numberOfURIs; uriIndex++) {
            uris.add(in.readUTF());
        }
        uris.add("");

        for (int i=0; i<numberOfNames; i++) {
            Object[] triple = (Object[])tempMap.get(i);
            int prefixIndex = (Integer)triple[0];
            int uriIndex = (Integer)triple[1];
            if (prefixIndex >= prefixes.size() || uriIndex >= uris.size()) {
                throw new IOException("Invalid name table in PTree");
            }
            String prefix = (String)prefixes.get(prefixIndex);
            String uri = (String)uris.get(uriIndex);
            String local = (String)triple[2];
            int nameCode = pool.allocate(prefix, uri, local);
            names.put(i, nameCode);
        }


    }

    /**
     * Maps a name's position in the stream's name table to its name pool code. It belongs to the
     * reader instance, and readTree fills it through handleNames before any lookup.
     */
    private IntToIntMap names = new IntToIntHashMap(500);

    private int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid count " + count + " in PTree");
        }
        return count;
    }

    /**
     * -1 stands for an absent code and passes through unchanged; any other value is looked up in
     * names.
     */
    private int allocate(int oldName) {
        if (oldName == -1) {
            return -1;
        }
        int newName = names.get(oldName);
        return newName;
    }

    /**
     * Reads a big-endian integer of 1 to 4 bytes, unsigned except for the 4-byte case. For
     * example, the 3 bytes 0x01 0x02 0x03 give 0x010203. Any other size gives -1, which allocate
     * treats as no code.
     */
    private int readVariableInt(DataInputStream in, int bytes) throws IOException {
        if (bytes == 4) {
            return in.readInt();
        } else if (bytes == 3) {
            return (in.readUnsignedByte()<<16) | in.readUnsignedShort();
        } else if (bytes == 2) {
            return in.readUnsignedShort();
        } else if (bytes == 1) {
            return in.readUnsignedByte();
        } else {
            return -1;
        }
    }


    /**
     * Raised for a wrong signature, an unsupported version or an unknown node kind; as an
     * XPathException it fits readTree's declared exceptions without wrapping.
     */
    public static class PTreeException extends XPathException {
        public PTreeException(String s) {
            super(s);
        }
    }

    /**
     * A long string is stored as a count of chunks, each one a readUTF string, joined in order; a
     * count of 0 gives an empty buffer.
     */
    private FastStringBuffer readText(DataInputStream in) throws IOException {
        int globs = readCount(in);
        FastStringBuffer sb = new FastStringBuffer(10000);
        for (int i=0; i<globs; i++) {
            sb.append(in.readUTF());
        }
        return sb;
    }

    /**
     * Loads a PTree file and serializes it as XML. Arguments are an optional -t to print timings,
     * then an optional -3 to load the tree three times, then the input and output paths; -t must
     * come before -3 when both are given. Only the last loaded tree is written.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.ptree.PTreeReader [-t] source.ptree out.xml");
            System.exit(2);
        }
        int argIndex=0;
        boolean timing = false;
        DocumentInfo doc = null;
        if (args[argIndex].equals("-t")) {
            argIndex++;
            timing = true;
        }
        int times = 1;
        if (args[argIndex].equals("-3")) {
            argIndex++;
            times = 3;
        }
        Configuration config = new Configuration();
        File infile = new File(args[argIndex++]);
        long startTime = 0;
        for (int i=0; i<times; i++) {
            startTime = System.currentTimeMillis();

            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(infile)));
            // The file's URI becomes the document's system ID.
            doc = (new PTreeReader()).readTree(in, infile.toURI().toString(), config);
            if (timing) {
                long endTime = System.currentTimeMillis();
                System.err.println("Tree loaded in " + (endTime- startTime) + "ms");
                startTime = endTime;
            }
        }
        File outfile = new File(args[argIndex]);

        SerializerFactory sf = config.getSerializerFactory();
        Receiver out = sf.getReceiver(new StreamResult(outfile), config.makePipelineConfiguration(), new Properties());
        // The whole tree goes to the serializer's receiver with all namespaces and type
        // annotations kept.
        doc.copy(out, CopyOptions.ALL_NAMESPACES | CopyOptions.TYPE_ANNOTATIONS, 0);
        out.close();

        // With -t, this time counts from the end of the last load, because startTime was reset
        // there.
        if (timing) {
            long endTime = System.currentTimeMillis();
            System.err.println("Tree serialized in " + (endTime- startTime) + "ms");
            startTime = endTime;
        }


    }
}
