/*
 * Transfer job of type 7 that carries a permission change, read from an option map and written
 * back as a comma-separated option string. applyOptions takes the first key present, in the order
 * chp, s3p, gsp, jcp, and builds the matching permission type from that option's text. For s3p and
 * gsp it also attaches an owner built from poi and an optional pod. getOptionsString writes the
 * superclass options, then the matching key with the permission's header text, the owner, and the
 * rec and pi entries.
 */
package unnamed;

import java.util.HashMap;

import org.jets3t.service.model.StorageOwner;

public final class PermissionSpec
extends TransferJob
{
    /**
     * This stays null when the map holds none of the four permission keys.
     */
    public Permission permission = null;
    /**
     * 5 is the initial value, and getOptionsString leaves pi out while the value is 5.
     */
    public short pageIndex = 5;
    public boolean recursive = false;


    public PermissionSpec()
    {
        this.type = 7;
    }


    public final void applyOptions(HashMap options)
    {
        super.applyOptions(options);
        Permission acp = null;

        if (options.containsKey("chp")) {
            UnixPermissions up = UnixPermissions.create();
            up.parse((String)options.get("chp"));
            acp = up;
        } else if (options.containsKey("s3p")) {
            AccessControlList acl = AccessControlList.create();
            if (options.containsKey("poi")) {
                String id = (String)options.get("poi");
                String dn = (String)options.get("pod");
                // When pod is absent the display name is the id itself, so an owner given only
                // poi=X gets display name X.
                StorageOwner owner = new StorageOwner(id, dn != null ? dn : id);
                acl.setOwner(owner);
            }
            acp = acl;
            acl.parse((String)options.get("s3p"));
        } else if (options.containsKey("gsp")) {
            AclPermissions acl = AclPermissions.create2();
            if (options.containsKey("poi")) {
                String id = (String)options.get("poi");
                String dn = (String)options.get("pod");
                StorageOwner owner = new StorageOwner(id, dn != null ? dn : id);
                acl.setOwner(owner);
            }
            acp = acl;
            acl.parse((String)options.get("gsp"));
        } else if (options.containsKey("jcp")) {
            BlobPermission mode = BlobPermission.createEmpty();
            mode.parse((String)options.get("jcp"));
            acp = mode;
        } else {
            // The permission remains null in this case, so getOptionsString writes no permission
            // entry.
            log.error("Permission mask is not found");
        }

        this.permission = acp;

        if (options.containsKey("rec")) {
            this.recursive = ArgValues.parseBoolean((String)options.get("rec"), false);
        }

        if (options.containsKey("pi")) {
            // The second argument here is 2, which is not the field's initial value of 5.
            this.pageIndex = ArgValues.parseShort((String)options.get("pi"), (short)2);
        }
    }


    public final String getOptionsString()
    {
        String s = "" + super.getOptionsString();
        String s2;

        if (permission != null) {
            s2 = permission.toHeaderString();

            if (s2 != null && s2.length() > 0) {
                // A permission entry is written only when the superclass string is not empty, and
                // it always comes after a comma.
                if (s.length() > 0) {
                    String id, dn;

                    s += ',';

                    // Any permission that matches none of the three checked types is written under
                    // chp.
                    if (permission instanceof AclPermissions) {
                        s = s + "gsp=" + s2;

                        AclPermissions acl = (AclPermissions)permission;

                        if (acl.getOwner() != null)
                        {
                            id = acl.getOwner().getId();
                            dn = acl.getOwner().getDisplayName();
                            if (id != null) {
                                s += ',';
                                // Owner values go through ArgValues.encodeValue, while the header
                                // text s2 is appended unchanged. pod is written only when poi is
                                // written.
                                s += "poi=" + ArgValues.encodeValue(id);
                                if (dn != null) {
                                    s += ',';
                                    s += "pod=" + ArgValues.encodeValue(dn);
                                }
                            }
                        }
                    } else if (permission instanceof AccessControlList) {
                        s = s + "s3p=" + s2;
                        AccessControlList acl = (AccessControlList)permission;

                        if (acl.getOwner() != null)
                        {
                            id = acl.getOwner().getId();
                            dn = acl.getOwner().getDisplayName();
                            if (id != null) {
                                s += ',';
                                s += "poi=" + ArgValues.encodeValue(id);
                                if (dn != null) {
                                    s += ',';
                                    s += "pod=" + ArgValues.encodeValue(dn);
                                }
                            }
                        }
                    } else if (permission instanceof BlobPermission) {
                        s = s + "jcp=" + s2;
                    } else {
                        s = s + "chp=" + s2;
                    }
                }
            }
        }

        // For example, superclass text "a=1" with no permission, recursive true and pageIndex 3
        // gives "a=1,rec=T,pi=3".
        if (recursive) {
            if (s.length() > 0)
                s += ',';
            s += "rec=T";
        }

        if (pageIndex != 5) {
            if (s.length() > 0)
                s += ',';
            s += "pi=" + pageIndex;
        }

        return s;
    }
}
