// Stand-in for Minecraft's resource identifier (not the real game): a namespace and a path.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "ns:path", or "minecraft:path" when no namespace is given. */
    public static Identifier parse(String id) {
        // Unlike the real parse, accepts any characters.
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id)
                : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public String toString() { return namespace + ":" + path; }
}
