package org.bratenex.rose.compare;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DocumentRangeNode;

/**
 * This class is to store and handle modifications in files.
 *
 */
public class ModificationItem {
/** Constant for describing modifications which have been added.*/
    public static final int ADDED = 1;
/** Constant for describing modifications which have changed.*/
    public static final int CHANGED = 2;
/** Constant for describing modifications which have been deleted.*/
    public static final int DELETED = 3;
/** Array for the different types of modifications.*/
    public static final String[] TYPE_DESCRIPTIONS =
        {null, "ADDED", "CHANGED", "DELETED" };
/** FileName of the file which this modification item belongs to.*/
    private String attachedFileName = null;
/** The node which has been modified.*/
    private Object node = null;
/** Type which describes if the modification was ADDED CHANGED or DELETED.*/
    private int type = -1;

    /**
     * Each constructor rejects a null node, so every item holds a non-null node whose kind fixes
     * what getID returns.
     */
    public ModificationItem(DocumentRangeNode documentNode, int type) {
        if (documentNode == null) {
            throw new IllegalArgumentException("node must not be null");
        }
        this.node = documentNode;
        this.type = type;
    }

    public ModificationItem(ResourceNode documentNode, int type) {
        if (documentNode == null) {
            throw new IllegalArgumentException("node must not be null");
        }
        this.node = documentNode;
        this.type = type;
    }

    public ModificationItem(ITypedElement documentNode, int type) {
        if (documentNode == null) {
            throw new IllegalArgumentException("node must not be null");
        }
        this.node = documentNode;
        this.type = type;
    }

/**
 * Creates a single modification item for the given node.
 * @param  documentNode The node to wrap.
 * @param type The type of the modification.
 * @return The new item, or null if the node is of an unsupported kind.
 */
    public static ModificationItem createModificationItem(Object documentNode,
            int type) {
        if (documentNode instanceof DocumentRangeNode) {
            return new ModificationItem((DocumentRangeNode) documentNode, type);
        } else if (documentNode instanceof ResourceNode) {
            return new ModificationItem((ResourceNode) documentNode, type);
        } else if (documentNode instanceof ITypedElement) {
            return new ModificationItem((ITypedElement) documentNode, type);
        }
        return null;
    }

/**
 * This takes a node, extracts as much modification items as possible and returns
 * them all. The new modification items are ADDED, CHANGED or DELETED depending on
 * the type parameter. For ADDED and DELETED all elements of the sub tree below a
 * DocumentRangeNode are added to the list with the same type as well.
 * If you want to mark something CHANGED then you have to apply the sub elements by yourself.
 * @param  documentNode The node where the item is stored which should be turned into the new
 * ModificationItem.
 * @param type Defines the type of this modification. Can be: ADDED, CHANGED or DELETED.
 * @return A list of modification items.
 */
    public static LinkedList createModificationItems(Object documentNode,
            int type) {
        LinkedList result = new LinkedList();
        if (documentNode instanceof DocumentRangeNode) {
            DocumentRangeNode documentRangeNode = (DocumentRangeNode) documentNode;
            // The item for the given node always comes first in the returned list. Its descendants
            // follow it.
            result.add(new ModificationItem(documentRangeNode, type));
            // CHANGED wraps only this node. Only ADDED and DELETED spread the same type to the
            // whole subtree.
            if (type == ADDED || type == DELETED) {
                LinkedList stack = new LinkedList();

                if (documentRangeNode.getChildren() != null) {
                    stack.addAll(
                        Arrays.asList(documentRangeNode.getChildren()));
                }
                // Breadth-first walk. Nodes are taken from the front and children appended at the
                // back, so all nodes of one level come before the next.
                while (!stack.isEmpty()) {
                    Object next = stack.removeFirst();
                    if (next instanceof DocumentRangeNode) {
                        DocumentRangeNode nextNode = (DocumentRangeNode) next;
                        result.add(
                                new ModificationItem(nextNode, type));
                    // A null child array marks a leaf, and nothing is queued for it.
                    if (nextNode.getChildren() != null) {
                        stack.addAll(
                            Arrays.asList(nextNode.getChildren()));
                    }
                    } else if (next instanceof ResourceNode) {
                        result.add(
                                new ModificationItem(
                                        (ResourceNode) next, type));
                    } else if (next instanceof ITypedElement) {
                        result.add(
                                new ModificationItem(
                                        (ITypedElement) next, type));
                    }
                }
            }
        } else if (documentNode instanceof ResourceNode) {
            result.add(
                    new ModificationItem((ResourceNode) documentNode, type));
        } else if (documentNode instanceof ITypedElement) {
            result.add(
                    new ModificationItem((ITypedElement) documentNode, type));
        }
        return result;
    }

    /**
     * Exactly one of these kind tests holds for a node of each kind. A DocumentRangeNode may also
     * be an ITypedElement, so check the more specific kind first.
     */
    public boolean isDocumentRangeNode() {
        return node instanceof DocumentRangeNode;
    }

    public boolean isResourceNode() {
        return node instanceof ResourceNode;
    }

    public boolean isITypedElement() {
        return node instanceof ITypedElement;
    }

    public DocumentRangeNode getDocumentRangeNode() {
        return isDocumentRangeNode() ? (DocumentRangeNode) node : null;
    }

    public ResourceNode getResourceNode() {
        return isResourceNode() ? (ResourceNode) node : null;
    }

    public ITypedElement getITypedElement() {
        return isITypedElement() ? (ITypedElement) node : null;
    }

    public int getType() {
        return type;
    }

    public void changeType(int newType) {
        type = newType;
    }

    /**
     * The type must be 1 to 3 to get a name. A type of 0 gives null, and any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTypeDescription() {
        return TYPE_DESCRIPTIONS[type];
    }

    /**
     * The ID comes from the range id or the element name. Items are matched by this in equals.
     */
    public String getID() {
        if (node instanceof DocumentRangeNode) {
            return ((DocumentRangeNode) node).getId();
        } else if (node instanceof ResourceNode) {
            return ((ResourceNode) node).getName();
        } else if (node instanceof ITypedElement) {
            return ((ITypedElement) node).getName();
        }
        return null;
    }

/**
 * Returns the content of the modified node: null for deleted items and
 * nodes other than DocumentRangeNodes, an empty string otherwise.
 * @return The content.
 */
    public String getContent() {
        // Deleted items yield null for every node kind, and this check runs before the node is
        // inspected.
        if (type == DELETED) {
            return null;
        }
        String result;
        if (node instanceof DocumentRangeNode) {
            result = "";
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Reads the stream in 1000-byte chunks until read returns -1. Each chunk is decoded with the
     * platform default charset on its own, so a multi-byte character split across chunks can be
     * garbled. On IOException, null is returned and the text read so far is dropped. The stream is
     * left open.
     */
    protected String readInputStream(InputStream is) {
        StringBuffer result = new StringBuffer(1000);
        int len = 0;
        byte[] bytes = new byte[1000];
        try {
            while ((len = is.read(bytes)) >= 0) {
                result.append(new String(bytes, 0, len));
            }
        } catch (IOException e) {
            return null;
        }
        return result.toString();
    }

/**
 * Two items are equal when they have the same ID and the same attached file name.
 * @param arg0 The object to compare with.
 * @return true if equal.
 */
    public boolean equals(Object arg0) {
        // An item whose ID is null is never equal to anything, not even to itself.
        if (arg0 instanceof ModificationItem && getID() != null) {
            ModificationItem mi = (ModificationItem) arg0;
            // File names must both be null or be equal. An item with a file name never equals one
            // without.
            if (attachedFileName != null) {
                if (getID().equals(mi.getID())
                        && attachedFileName.equals(mi.getAttachedFileName())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (getID().equals(mi.getID())
                        && mi.getAttachedFileName() == null) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public String getAttachedFileName() {
        return attachedFileName;
    }

    /**
     * Changing the file name changes how this item compares in equals.
     */
    public void setAttachedFileName(String fileName) {
        attachedFileName = fileName;
    }

}
