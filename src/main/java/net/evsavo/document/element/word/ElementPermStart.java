package net.evsavo.document.element.word;

import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;

/**
 * Start of a permission range. It holds the permission id, group id, user name and group name.
 */
public class ElementPermStart extends ElementPerm {
    private IntProperty permissionId;
    private IntProperty permissionGroupId;
    private StringProperty userName;
    private StringProperty groupName;

    /**
     * Constructor.
     */
    public ElementPermStart(int location) {
        super(location);
        // Every property is created here, so the getters never return null.
        permissionId = new IntProperty();
        permissionGroupId = new IntProperty();
        userName = new StringProperty();
        groupName = new StringProperty();
    }

    /**
     * Copy constructor.
     *
     * @param src to clone
     */
    public ElementPermStart(ElementPermStart src) {
        super(src);
        // Each property is rebuilt from the source, so a copy does not share property objects with
        // the original.
        permissionId = new IntProperty(src.permissionId);
        permissionGroupId = new IntProperty(src.permissionGroupId);
        userName = new StringProperty(src.userName);
        groupName = new StringProperty(src.groupName);
    }

    /**
     * Returns a copy of this element.
     */
    public ElementPermStart copy(int copyProps, int copyBody) {
        return new ElementPermStart(this);
    }

    /**
     * Returns a constant identifying the type of this element.
     */
    public int getType() {
        return 53;
    }

    /**
     * Gets the ID for this permission.
     */
    public IntProperty getPermissionId() {
        // Returns the live property, so edits change this element.
        return permissionId;
    }

    /**
     * Gets the group ID of this permission.
     */
    public IntProperty getPermissionGroupId() {
        return permissionGroupId;
    }

    /**
     * The user a permission for a range applies to.
     */
    public StringProperty getUserName() {
        return userName;
    }

    /**
     * The group a permission for a range applies to.
     */
    public StringProperty getGroupName() {
        return groupName;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
    	return copy(copyProps, copyBody);
    }
}
