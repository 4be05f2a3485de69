package VelreZa;

import java.util.Vector;

/**
 * TreeNode
 * 
 * A node of a tree that may hold child nodes.
 *
 *-----------------------------------------------------------------------------*/
class TreeNode implements EdiMarker {

	/** Node label*/
	private String label;

	/** Node reference*/
	private String ref;

	/** Node name, as the schema gives it*/
	private String nodeName;

	/** Minimum number of occurrences*/
	private int minCount = 1;

	/** Maximum number of occurrences; -1 for unbounded*/
	private int maxCount = 1;

	/** Minimum length of the value*/
	private int minLength = 0;

	/** Maximum length of the value*/
	private int maxLength = 1;

	/** Node type*/
	private String type;

	/** Array of child nodes of this node*/
	private Vector children;

	/** Number of merged entries*/
	private int mergedEntries = 1;

	/** Information on the node*/
	private String info;

	/**
	 * TreeNode
	 *
	 *
	 */
	public TreeNode() {
		super();
	}

	/**
	 * Get Label
	 *
	 *  @return  the UserFriendly value of the node.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set Label
	 *
	 * @param label  The new UserFriendly value of the node.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 *  Get Ref
	 *
	 *  @return  Reference of the node.
	 */
	public String getRef() {
		return ref;
	}

	/**
	 *  Set Ref
	 *
	 * @param  ref  Reference of the node.
	 */
	public void setRef(String ref) {
		this.ref = ref;
	}

	/**
	 *  Get Node Name
	 *
	 *  @return  Name of the node.
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 *  Set Node Name
	 *
	 *  @param  nodeName  Name of the node.
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * Get Min Count
	 *
	 * @return  minCount.
	 */
	public int getMinCount() {
		return minCount;
	}

	/**
	 * Set Min Count
	 */
	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	/**
	 * Get Max Count
	 *
	 * @return  maxCount.
	 */
	public int getMaxCount() {
		return maxCount;
	}

	/**
	 * Set Max Count
	 */
	public void setMaxCount(int mMaxCount) {
		this.maxCount = mMaxCount;
	}

	/**
	 * Get Min Length
	 *
	 * @return  minLength.
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * Set Min Length
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	/**
	 * Get Max Length
	 *
	 * @return  maxLength.
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Set Max Length
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 *  Get Type
	 *
	 *  @return  the type of the node.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set Type
	 *
	 * @param  type  the type of the node.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get Merged Entries
	 *
	 * @return    the number of merged entries
	 */
	public int getMergedEntries() {
		return mergedEntries;
	}

	/**
	 * Set Merged Entries
	 *
	 * @param mergedEntries The mergedEntries to set
	 */
	public void setMergedEntries(int mergedEntries) {
		this.mergedEntries = mergedEntries;
	}

	/**
	 * Get Children
	 *
	 * Returns a Vector of TreeNode objects that represent children of this node.
	 *
	 * @return A vector of TreeNode objects.
	 */
	public Vector getChildren() {
		// Returns null until the first addChild. After that it returns the live Vector, so changes
		// made through it change this node.
		return children;
	}

	/**
	 * Get Info
	 *
	 * @return The descriptor info.
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * Set Info
	 *
	 * @param info The descriptor info.
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Add Child
	 *
	 * Adds a child node to the children collection.
	 *
	 * @param node A TreeNode object to add to the collection.
	 */
	public void addChild(TreeNode node) {
		// The Vector is created lazily, so a leaf node holds no collection.
		if(children == null) {
			children = new Vector();
		}
		children.add(node);
	}

	/**
	 * Has Child
	 *
	 * Returns a boolean indicating whether or not the current node has any children.
	 */
	public boolean hasChildren() {
		// A null Vector and an empty Vector both count as having no children.
		return (children == null || children.size() <= 0) ? false : true;
	}

	/**
	 * Resolve Label
	 *
	 * Returns a String label used for display purposes: the first child's label
	 * if there are children, else the label, else the ref.
	 *
	 * @return the label used for display purposes.
	 */
	public String resolveLabel() {
		if(hasChildren()) {
			// This recurses down first children only, so the label comes from the leftmost leaf.
			// Sibling labels are never used.
			return ((TreeNode) children.get(0)).resolveLabel();
		}
		else if(getLabel() != null) {
			return getLabel();
		}
		return getRef();
	}

	/**
	 * Resolve Name
	 *
	 * Returns a String name for the node: the nodeName, else the ref, else the label.
	 *
	 * @return The name of the node.
	 */
	public String resolveName() {
		// The fallback order is nodeName, then ref, then label. It is the reverse of
		// resolveLabel's label-before-ref order, and it returns null when all three are null.
		if(getNodeName() != null) {
			return getNodeName();
		}
		else if(getRef() != null) {
			return getRef();
		}
		return getLabel();
	}
}
