/*
 * Serializes a Saxon TinyTree into a compact binary stream: a header of counts, a table of every
 * distinct name the tree uses, then one record per node in document order. writeTree drives the
 * process. It first calls handleNames, which maps each pool name code to a dense local index
 * through allocateNameCode, so that node records can refer to names by small numbers. Element and
 * attribute records pack field sizes and presence flags into an option byte, and long strings fall
 * back to the chunked form that writeText produces. copyToPTree and main each build a tiny tree
 * from XML and hand it to a fresh writer.
 */
package com.welromex.ptree;

import com.welromex.config.ProfessionalConfiguration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.sort.IntToIntHashMap;
import net.sf.saxon.expr.sort.IntToIntMap;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;
import net.sf.saxon.tree.tiny.TinyTextImpl;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.tree.tiny.WhitespaceTextImpl;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

import org.xml.sax.SAXParseException;

public class PTreeWriter {

    /**
     * Set by writeTree before any name is allocated; allocateNameCode reads the prefix, URI and
     * local name from it.
     */
    NamePool pool;
    /**
     * Holds one {prefix, uri, localName} array per allocated name; an entry's position in the list
     * is its new code.
     */
    List names = new ArrayList(500);
    /**
     * Maps pool name codes to indexes into names. Entries persist across writeTree calls, so each
     * caller in this class uses a fresh writer.
     */
    IntToIntMap map = new IntToIntHashMap(500);

    public PTreeWriter() {
        // With this default, looking up a code that has no allocation returns -1, which
        // allocateNameCode treats as not yet seen.
        map.setDefaultValue(-1);
    }

    /**
     * Write a TinyTree to an output stream in PTree format.
     * @param tree The TinyTree to be serialized
     * @param out The output stream for the serialized representation of the tree
     * @throws IOException if a failure occurs writing to the output stream
     */

    public void writeTree(TinyTree tree, DataOutputStream out) throws IOException {
        int numberOfNodes = tree.getNumberOfNodes();
        int[] nameCodes = tree.getNameCodeArray();
        byte[] nodeKind = tree.getNodeKindArray();
        short[] depth = tree.getNodeDepthArray();
        int[] typeCodes = tree.getTypeCodeArray();
        int[] alpha = tree.getAlphaArray();
        int[] beta = tree.getBetaArray();
        CharSequence text = tree.getCharacterBuffer();
        CharSequence comments = tree.getCommentBuffer();
        int numberOfAttributes = tree.getNumberOfAttributes();
        int[] attributeNameCodes = tree.getAttributeNameCodeArray();
        int[] attributeParentPointers = tree.getAttributeParentArray();
        int[] attributeTypeCodes = tree.getAttributeTypeCodeArray();
        CharSequence[] attributeValues = tree.getAttributeValueArray();
        int numberOfNamespaces = tree.getNumberOfNamespaces();
        int[] namespaceCodes = tree.getNamespaceCodeArray();
        int[] namespaceParents = tree.getNamespaceParentArray();
        pool = tree.getNamePool();

        out.writeInt(-1091982307); // magic number identifying the format
        // Two zero ints follow the magic number, then the node, attribute and namespace counts and
        // the length of the text buffer.
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(numberOfNodes);
        out.writeInt(numberOfAttributes);
        out.writeInt(numberOfNamespaces);
        out.writeInt(text.length());

        // Writes the whole name table before any node record and allocates every code the nodes
        // will need, so the allocateNameCode calls in the loop below only find existing entries.
        handleNames(out, nameCodes, typeCodes, attributeNameCodes, attributeTypeCodes);

        for (int i = 0; i < numberOfNodes; i++) {

            // Write the node kind in the low six bits, with level change packed into the top two bits;
            // level change values: 0=same level, 1=level plus one, 2=other change (depth follows as a byte),
            // 3=other change (depth follows as an int)
            //
            int depthCode;
            // Example: depths 3 then 4 give code 1; depths 5 then 2 give code 2 followed by the
            // byte 2; the first node gets code 0.
            if (i==0 || depth[i] == depth[i-1]) {
                depthCode = 0;
            } else if (depth[i] == depth[i-1] + 1) {
                depthCode = 1;
            } else {
                if (depth[i] <= 255) {
                    depthCode = 2;
                } else {
                    depthCode = 3;
                }
            }
            // The level change sits in bits 7-6, so a node one level below the previous node
            // writes its kind plus 64.
            out.writeByte(nodeKind[i] | (depthCode<<6));
            if (depthCode == 2) {
                out.writeByte(depth[i]);
            } else if (depthCode==3) {
                out.writeInt(depth[i]);
            }

            switch (nodeKind[i]) {
                case Type.ELEMENT:
                    int nc = allocateNameCode(nameCodes[i]);
                    int nameCodeSize = integerLength(nc);
                    // Option byte layout: name code size minus one in bits 7-6, attributes present
                    // in bit 5, namespaces present in bit 4, and type code size masked to two bits
                    // in bits 3-2, so a four-byte type code is recorded as 0. Example: name code 3
                    // with attributes and no namespaces or type gives 0x20.
                    int options = ((nameCodeSize - 1) << 6);
                    options |= (alpha[i] >= 0 ? (1<<5) : 0);
                    options |= (beta[i] >= 0 ? (1<<4) : 0);
                    int typeCodeSize = 0;
                    int tc = 0;
                    // Only typed trees carry element type codes; an untyped element writes no type
                    // code and leaves bits 3-2 at zero.
                    if (typeCodes != null && typeCodes[i] >= 0) {
                        tc = allocateNameCode(typeCodes[i]);
                        typeCodeSize = integerLength(tc);
                        options |= ((typeCodeSize&3) << 2);
                    }
                    out.writeByte( options );
                    writeVariableInt(out, nc, nameCodeSize);
                    if (typeCodeSize > 0) {
                        writeVariableInt(out, tc, typeCodeSize);
                    }
                    if (beta[i] >= 0) {
                        // beta holds the element's first namespace index. Its declarations are the
                        // contiguous entries whose parent is this node, so counting stops at the
                        // first entry with another parent or at the end of the array.
                        int ns = beta[i];
                        // find how many namespaces for the node
                        int nss = 0;
                        while (ns < numberOfNamespaces && namespaceParents[ns++] == i) {
                            nss++;
                        }
                        // The count is written as a short, followed by a prefix string and a URI
                        // string for each declaration.
                        out.writeShort(nss);
                        for (int j = 0; j < nss; j++) {
                            int nscode = namespaceCodes[beta[i] + j];
                            out.writeUTF(pool.getPrefixFromNamespaceCode(nscode));
                            out.writeUTF(pool.getURIFromNamespaceCode(nscode));
                        }
                    }
                    if (alpha[i] >= 0) {
                        // alpha holds the first attribute index, and the element's attributes are
                        // counted the same way as its namespaces, by contiguous parent pointers.
                        int att = alpha[i];
                        int atts = 0;
                        while (att < numberOfAttributes && attributeParentPointers[att++] == i) {
                            atts++;
                        }
                        out.writeShort(atts);
                        for (int j = 0; j < atts; j++) {
                            int newTypeCode = -1;
                            if (attributeTypeCodes!=null && attributeTypeCodes[alpha[i] + j] >= 0) {
                                int fp = attributeTypeCodes[alpha[i] + j];
                                // bit flagging a type that comes from the DTD
                                boolean isDtdType = ((fp & 0x40000000) != 0);
                                // A DTD-derived type is written without a type code: passing -1
                                // makes writeAttribute omit it.
                                if (!isDtdType) {
                                    newTypeCode = allocateNameCode(fp);
                                }
                            }
                            writeAttribute(out, allocateNameCode(attributeNameCodes[alpha[i] + j]), newTypeCode,  attributeValues[alpha[i] + j].toString());
                        }
                    }
                    break;

                case Type.TEXT:
                    // Text is written as one UTF string when its modified UTF-8 form fits in 65535
                    // bytes. Otherwise writeUTF throws, and an empty string followed by the glob
                    // form from writeText marks the long case.
                    String value = TinyTextImpl.getStringValue(tree, i).toString();
                    try {
                        out.writeUTF(value);
                    } catch (UTFDataFormatException err) {
                        out.writeUTF("");
                        writeText(value, out);
                    }
                    break;

                case Type.WHITESPACE_TEXT:
                    // The long packs the whitespace characters one per byte from the high end,
                    // ending at the first zero byte or after eight bytes. The count is written
                    // first, then the same bytes from high to low. Example: a value whose top two
                    // bytes are nonzero and whose third byte is zero writes 2 and then those two
                    // bytes.
                    long val = WhitespaceTextImpl.getLongValue(tree, i);
                    byte count = 0;
                    for (int s = 56; s >= 0; s -= 8) {
                        byte b = (byte) ((val >>> s) & 255L);
                        if (b == 0) {
                            break;
                        }
                        count++;
                    }
                    out.writeByte(count);
                    for (int s = 56; s >= 0; s -= 8) {
                        byte b = (byte) ((val >>> s) & 255L);
                        if (b == 0) {
                            break;
                        }
                        out.writeByte(b);
                    }
                    break;

                case Type.COMMENT:
                    // For comments, alpha is the start offset and beta the length within the
                    // comment buffer; the text is always written in glob form.
                    String comment = comments.subSequence(alpha[i], alpha[i] + beta[i]).toString();
                    writeText(comment, out);
                    break;

                case Type.PROCESSING_INSTRUCTION: {
                    // A processing instruction writes its target's local name, then its data from
                    // the comment buffer as globs.
                    String name = pool.getLocalName(nameCodes[i]);
                    out.writeUTF(name);
                    String data = comments.subSequence(alpha[i], alpha[i] + beta[i]).toString();
                    writeText(data, out);
                    break;
                }

                default:
                    // no action
            }
        }
        // Flushes but does not close the stream; closing is left to the caller.
        out.flush();
    }

    /**
     * Writes the low bytes of value in big-endian order; writeByte keeps only the low eight bits
     * of each shifted value. Example: 300 with 2 bytes writes 1 then 44. A byte count outside 1 to
     * 4 writes nothing.
     */
    private void writeVariableInt(DataOutputStream out, int value, int bytes) throws IOException {
        if (bytes == 4) {
            out.writeInt(value);
        } else if (bytes == 3) {
            out.writeByte(value >>> 16);
            out.writeByte(value >>> 8);
            out.writeByte(value);
        } else if (bytes == 2) {
            out.writeByte(value >>> 8);
            out.writeByte(value);
        } else if (bytes == 1) {
            out.writeByte(value);
        }
    }

    /**
     * Writes the name table: its size, then for each name a short prefix index, a short URI index
     * and the local name, then the prefix list and the URI list. The indexes therefore point into
     * lists that appear later in the stream.
     */
    private void handleNames(DataOutputStream out, int[] enames, int[] etypes, int[] anames, int[] atypes) throws IOException {
        indexNames(enames);
        indexNames(etypes);
        indexNames(anames);
        indexNames(atypes);
        out.writeInt(names.size());
        HashMap uris = new HashMap(16);
        List uriList = new ArrayList(16);
        HashMap prefixes = new HashMap(16);
        List prefixList = new ArrayList(16);
        for (int i = 0; i < names.size(); i++) {
            String[] triple = (String[]) names.get(i);
            // Prefixes and URIs are numbered in order of first appearance, so identical strings
            // share one index, stored as a short.
            Short prefixCode = (Short) prefixes.get(triple[0]);
            if (prefixCode == null) {
                prefixCode = (short) prefixes.size();
                prefixes.put(triple[0], prefixCode);
                prefixList.add(triple[0]);
            }
            Short uriCode = (Short) uris.get(triple[1]);
            if (uriCode == null) {
                uriCode = (short) uris.size();
                uris.put(triple[1], uriCode);
                uriList.add(triple[1]);
            }
            out.writeShort(prefixCode);
            out.writeShort(uriCode);
            if (triple[2] == null) {
                // A missing local name is written as an empty string, and the stored triple is
                // changed as well.
                triple[2] = "";
            }
            out.writeUTF(triple[2]);
        }
        out.writeInt(prefixes.size());
        for (int i = 0; i < prefixList.size(); i++) {
            out.writeUTF((String) prefixList.get(i));
        }
        out.writeInt(uris.size());
        for (int i = 0; i < uriList.size(); i++) {
            out.writeUTF((String) uriList.get(i));
        }
    }

    /**
     * Negative entries mark absent names or types and are skipped; a null array, such as an
     * untyped tree's type codes, is ignored.
     */
    private void indexNames(int[] codes) {
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i] >= 0) {
                    allocateNameCode(codes[i]);
                }
            }
        }
    }

    /**
     * Allocate a name code - either by finding an existing allocation, or by allocating a new code
     * @param oldNameCode The original code
     * @return The new code
     */
    private int allocateNameCode(int oldNameCode) {
        // Example: the first code seen gets 0 and the next distinct one gets 1; asking again for
        // the first code returns 0.
        int nc = map.get(oldNameCode);
        if (nc == -1) {
            String prefix = pool.getPrefix(oldNameCode);
            String uri = pool.getURI(oldNameCode);
            String localName = pool.getLocalName(oldNameCode);
            String[] triple = new String[]{prefix, uri, localName};
            int newNameCode = names.size();
            names.add(triple);
            map.put(oldNameCode, newNameCode);
            return newNameCode;
        } else {
            return nc;
        }
    }

    /**
     * Determine the number of bytes needed for an (unsignedInteger| minusOne)
     * @param i the integer to be written; a negative number means minus one
     * @return the number of bytes required
     */

    private int integerLength(int i) {
        // A negative input means minus one and takes all four bytes, since writeInt writes -1 in
        // full. The thresholds are strict, so 254 fits in one byte while 255 takes two.
        if (i < 0) {
            return 4;
        }
        if (i < 255) {
            return 1;
        }
        if (i < 65535) {
            return 2;
        }
        if (i < 16777216) {
            return 3;
        }
        return 4;
    }

    /**
     * Attribute option byte: name size minus one in bits 7-6, type size masked to two bits in bits
     * 5-4 only when a type code exists, and bit 3 when the value is non-empty. An empty value
     * writes no value bytes.
     */
    private void writeAttribute(DataOutputStream out, int nc, int typeCode, String value) throws IOException {
        int nameCodeSize = integerLength(nc);
        int options = ((nameCodeSize - 1) << 6);
        int typeCodeSize = integerLength(typeCode);
        if (typeCode >= 0) {
            options |= ((typeCodeSize & 3) << 4);
        }
        options |= (value.length() > 0 ? 8 : 0);
        out.writeByte(options);
        writeVariableInt(out, nc, nameCodeSize);
        if (typeCode >= 0) {
            writeVariableInt(out, typeCode, typeCodeSize);
        }
        if (value.length() > 0) {
            // Uses the same long-string fallback as text nodes: an empty UTF string followed by
            // globs.
            try {
                out.writeUTF(value);
            } catch (UTFDataFormatException err) {
                out.writeUTF("");
                writeText(value, out);
            }
        }
    }

    /**
     * Ten thousand characters encode to at most 30000 bytes of modified UTF-8, which stays within
     * the 65535-byte limit of writeUTF.
     */
    private static final int GLOBSIZE = 10000;

    /**
     * Write a long string value as a sequence of globs
     * @param chars the long string contents
     * @param out the output stream
     * @throws IOException if an error occurs on the output stream
     */

    private void writeText(CharSequence chars, DataOutputStream out) throws IOException {
        if (chars == null) {
            chars = "";
        }
        int length = chars.length();
        // Ceiling division: 25000 characters give 3 globs of 10000, 10000 and 5000; an empty or
        // null string gives a count of 0 and no globs.
        int globs = (length + GLOBSIZE - 1) / GLOBSIZE;
        int start = 0;
        out.writeInt(globs);
        for (int i = 0; i < globs; i++) {
            out.writeUTF(chars.subSequence(start, Math.min(start + GLOBSIZE, length)).toString());
            start += GLOBSIZE;
        }
    }

    private static DocumentInfo build(File in, boolean stripSpace) throws XPathException {
        // Parses the file by URI with a default configuration, stripping all whitespace-only text
        // when asked.
        Source source = new StreamSource(in.toURI().toString());
        ParseOptions options = new ParseOptions();
        if (stripSpace) {
            options.setStripSpace(Whitespace.ALL);
        }
        Configuration config = new Configuration();
        try {
            return config.buildDocument(source, options);
        } catch (XPathException e) {
            XPathException err = e;
            // A SAX parse error is reported only when it wraps a runtime exception. Other errors
            // are unwrapped to the innermost nested XPathException, which is reported and then
            // thrown.
            Throwable cause = err.getException();
            if (cause != null && cause instanceof SAXParseException) {
                SAXParseException spe = (SAXParseException) cause;
                cause = spe.getException();
                if (cause instanceof RuntimeException) {
                    config.reportFatalError(err);
                }
            } else {
                while (err.getException() instanceof XPathException) {
                    err = (XPathException)err.getException();
                }
                config.reportFatalError(err);
            }
            throw err;
        }
    }
    
    /**
     * Load an XML document into memory using the TinyTree and write it out in serialized form
     * in the compact PTree format. This method does not close either the input or the output stream,
     * but it does flush the output stream.
     * @param in identifies the file containing the XML document.
     * @param options options on which parsing is to take place
     * @param out the output stream to which the PTree should be written
     * @throws net.sf.saxon.trans.XPathException if failures occur parsing or building the XML document
     * @throws java.io.IOException if failures occur reading or writing files
     */

    public static void copyToPTree(Source in, ParseOptions options, OutputStream out)
    throws XPathException, IOException {

            // The stream is wrapped but never closed, as the method contract states; writeTree
            // flushes it.
            DataOutputStream outs = new DataOutputStream(out);
            Configuration config = new ProfessionalConfiguration();
            ParseOptions opt2 = new ParseOptions(options);
            // Works on a copy so the caller's options stay unchanged. Forcing the tiny tree model
            // makes the cast to TinyDocumentImpl below hold whatever model those options chose.
            opt2.setModel(TreeModel.TINY_TREE);
            TinyDocumentImpl doc = (TinyDocumentImpl)config.buildDocument(in, opt2);
            new PTreeWriter().writeTree(doc.getTree(), outs);
    }



    public static void main(String[] args) throws Exception {
        // Expects an optional -strip flag, then the path of the source file and the path of the
        // output file.
        if (args.length < 2) {
            System.err.println("Format: java com.welromex.ptree.PTreeWriter [-strip] source.xml out.tree");
            System.exit(2);
        }
        int argIndex = 0;
        boolean stripSpace = false;
        if (args[argIndex].equals("-strip")) {
            stripSpace = true;
            argIndex++;
        }
        File in = new File(args[argIndex++]);
        // build sets no tree model, and the cast to TinyDocumentImpl below expects it to have
        // produced a tiny tree.
        DocumentInfo doc = build(in, stripSpace);
        File out = new File(args[argIndex]);
        DataOutputStream outs = new DataOutputStream(new FileOutputStream(out));
        TinyTree tree = ((TinyDocumentImpl) doc).getTree();
        new PTreeWriter().writeTree(tree, outs);
        // Unlike copyToPTree, the command-line path closes the output file itself.
        outs.close();
    }

}
