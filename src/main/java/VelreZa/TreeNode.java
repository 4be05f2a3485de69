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

	/** Node name*/
	private String title;

	/** Node code*/
	private String code;

	/** Node descriptor*/
	private int minCount = 1;

	/** Node descriptor*/
	private int maxCount = 1;

	/** Node descriptor*/
	private int depth = 0;

	/** Node descriptor*/
	private int index = 1;

	/** Node hint*/
	private String hint;

	/** Array of child nodes of this node*/
	private Vector children;

	/** Level of the node*/
	private int level = 1;

	/** Descriptor value*/
	private String value;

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
	 *  Get Name
	 *
	 *  @return  Name of the node.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 *  Set Name
	 *
	 * @param  title  Name of the node.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 *  Get Code
	 *
	 *  @return  Code of the node.
	 */
	public String getCode() {
		return code;
	}

	/**
	 *  Set Code
	 *
	 *  @param  code  Code of the node.
	 */
	public void setCode(String code) {
		this.code = code;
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
	 * Get Depth
	 *
	 * @return  depth.
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * Set Depth
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Get Index
	 *
	 * @return  index.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Set Index
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 *  Get Hint
	 *
	 *  @return  the hint of the node.
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Set Hint
	 *
	 * @param  hint  the hint of the node.
	 */
	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * Get Level
	 *
	 * @return    Level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Set Level
	 *
	 * @param level The level to set
	 */
	public void setLevel(int level) {
		this.level = level;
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
	 * Get Value
	 *
	 * @return The descriptor value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set Value
	 *
	 * @param value The descriptor value.
	 */
	public void setValue(String value) {
		this.value = value;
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
	 * if there are children, else the label, else the title.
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
		return getTitle();
	}

	/**
	 * Resolve Name
	 *
	 * Returns a String name for the node: the code, else the title, else the label.
	 *
	 * @return The name of the node.
	 */
	public String resolveName() {
		// The fallback order is code, then title, then label. It is the reverse of resolveLabel's
		// label-before-title order, and it returns null when all three are null.
		if(getCode() != null) {
			return getCode();
		}
		else if(getTitle() != null) {
			return getTitle();
		}
		return getLabel();
	}
}
