/*
 * Gathers every pet identifier declared across the co-create, pet and share manifests and requires
 * that they all name one pet. The result carries that id plus optional share and source-package
 * route ids. inspect reads each field through field, validates it with identity and folds it into
 * a running value with merge, which throws on the first disagreement. requireSameCanonical later
 * checks a separately supplied route id against the same value. Missing manifests and missing keys
 * contribute nothing, but a present key of the wrong type fails.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;

import org.json.JSONObject;

public final class PublicationIdentityGuard {
    private PublicationIdentityGuard() {}

    /**
     * canonicalPetId here is never empty, because inspect throws first. Each route is either empty
     * or has passed route's server-id check.
     */
    public static final class Declarations {
        public final String canonicalPetId;
        public final String shareRoute;
        public final String receivedRoute;
        public final String coCreateSourcePackageReference;
        public final String petSourcePackageReference;
        public final String shareSourcePackageReference;

        private Declarations(String canonicalPetId, String shareRoute,
                             String receivedRoute,
                             String coCreateSourcePackageReference,
                             String petSourcePackageReference,
                             String shareSourcePackageReference) {
            this.canonicalPetId = canonicalPetId;
            this.shareRoute = shareRoute;
            this.receivedRoute = receivedRoute;
            this.coCreateSourcePackageReference = coCreateSourcePackageReference;
            this.petSourcePackageReference = petSourcePackageReference;
            this.shareSourcePackageReference = shareSourcePackageReference;
        }
    }

    /**
     * A null object or absent key reads as the empty string. A present non-string value, JSON null
     * included, is rejected rather than coerced.
     */
    private static String field(JSONObject object, String name) throws IOException {
        if (object == null || !object.has(name)) return "";
        Object value = object.opt(name);
        if (!(value instanceof String)) throw new IOException("publication_identity_invalid");
        return (String) value;
    }

    /**
     * Empty means undeclared and passes through. A non-empty value must yield a server entity id
     * and must not be an alias.
     */
    private static String identity(String value) throws IOException {
        if (value.isEmpty()) return "";
        if (AssetIds.serverEntityId(value).isEmpty()
                || PetIdentity.isAlias(value)) {
            throw new IOException("publication_identity_invalid");
        }
        return value;
    }

    /**
     * Empty candidates are ignored, the first value is adopted, an equal value keeps it, and any
     * different value throws; e.g. "" then "P1" gives "P1", "P1" again stays "P1", and "P2" then
     * fails.
     */
    private static String merge(String current, String candidate) throws IOException {
        if (candidate.isEmpty()) return current;
        if (current.isEmpty() || current.equals(candidate)) return candidate;
        throw new IOException("publication_identity_conflict");
    }

    public static Declarations inspect(JSONObject coCreateManifest,
                                       JSONObject petManifest,
                                       JSONObject shareManifest)
            throws IOException {
        String canonicalPetId = "";
        JSONObject[] documents = new JSONObject[] {
                coCreateManifest, petManifest, shareManifest };
        for (JSONObject document : documents) {
            if (document == null) continue;
            // All five names are read from every manifest, so a pet id written under any of them
            // in any document must agree.
            for (String field : new String[] {
                    "pet_id", "package_id", "canonical_package_id",
                    "canonical_pet_id", "origin_package_id" }) {
                canonicalPetId = merge(canonicalPetId,
                        identity(field(document, field)));
            }
            // Reference comparison: the bare id key counts as a pet id only in the pet manifest.
            if (document == petManifest) {
                canonicalPetId = merge(canonicalPetId,
                        identity(field(document, "id")));
            }
            // When present, entity_ids must be an object with a non-empty pet_id, and that id must
            // agree as well.
            if (document.has("entity_ids")) {
                Object entityValue = document.opt("entity_ids");
                if (!(entityValue instanceof JSONObject)) {
                    throw new IOException("publication_identity_invalid");
                }
                JSONObject ids = (JSONObject) entityValue;
                String entityPetId = identity(field(ids, "pet_id"));
                if (entityPetId.isEmpty()) {
                    throw new IOException("publication_entity_ids_pet_missing");
                }
                canonicalPetId = merge(canonicalPetId, entityPetId);
            }
        }
        if (canonicalPetId.isEmpty()) {
            throw new IOException("publication_identity_missing");
        }
        // Share routes come only from the share manifest and each source_package_id from its own
        // manifest; a null manifest yields empty routes.
        return new Declarations(canonicalPetId,
                route(field(shareManifest, "share_id")),
                route(field(shareManifest, "received_share_id")),
                route(field(coCreateManifest, "source_package_id")),
                route(field(petManifest, "source_package_id")),
                route(field(shareManifest, "source_package_id")));
    }

    /**
     * Fails unless the route id is a valid non-empty identity equal to the declared canonical id.
     * The value merge returns is discarded, because only its conflict check matters.
     */
    public static void requireSameCanonical(Declarations declarations,
                                            String canonicalRouteId)
            throws IOException {
        String routePetId = identity(canonicalRouteId);
        if (declarations == null || routePetId.isEmpty()) {
            throw new IOException("publication_identity_missing");
        }
        merge(declarations.canonicalPetId, routePetId);
    }

    /**
     * A route only needs to be a server entity id when present; unlike identity, it does not
     * reject aliases.
     */
    private static String route(String value) throws IOException {
        if (!value.isEmpty()
                && AssetIds.serverEntityId(value).isEmpty()) {
            throw new IOException("publication_route_invalid");
        }
        return value;
    }
}
