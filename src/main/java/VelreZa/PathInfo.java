package VelreZa;

class PathInfo {
    public String localName;  // attribute or elementName
    public String namespace;
    public String basePath;   // path of the element containing the element or attribute
    public String fullName;   // full name of the element or attribute

    public PathInfo() {
        localName = "";
        namespace = "";
        basePath = "";
        fullName = "";
    }

    public PathInfo(String elementName) {
        this.localName = elementName;
        this.namespace = "";
        this.basePath = "";
        this.fullName = elementName;
    }

    public PathInfo(String namespace, String localName, String basePath, String fullName) {
        this.localName = localName;
        this.namespace = namespace;
        this.basePath = basePath;
        this.fullName = fullName;
    }

    /**
     * Joins base path and local name with one slash: "a/b" and "c" give "a/b/c", "a/" gives "a/c",
     * and "" gives "c".
     */
    public String getPath() {
        String name = localName;
        
        if (basePath.length() > 0 && !basePath.endsWith("/")) {
            name = "/" + name;
        }
        
        return basePath + name;
    }

    /**
     * Matching is case-insensitive. name must not be null, because the last test calls a method on
     * it.
     */
    public boolean matches(String name) {
        // fullName can be element name or attribute name
        // localName can be element name or attribute name without base path
        
        return (fullName.equalsIgnoreCase(name) || localName.equalsIgnoreCase(name) ||
                name.equalsIgnoreCase(getPath()));
    }
    
}
