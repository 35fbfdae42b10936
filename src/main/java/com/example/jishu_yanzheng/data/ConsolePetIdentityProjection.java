/*
 * Builds a deduplicated pet list by collapsing installed pet directories that share a logical
 * identity from PetIdentity, and checks whether a pet is already installed, matching by absolute
 * path or by identity.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConsolePetIdentityProjection {

    private ConsolePetIdentityProjection() {
    }

    /**
     * Each identity keeps the list position of its first occurrence. A later duplicate whose
     * absolute path equals selectedPath replaces the entry in that slot. For example, [A(x), C(y),
     * B(x, selected)] gives [B, C]. A null list gives an empty list, and null entries are dropped.
     */
    public static List<File> uniquePets(List<File> installedPets, String selectedPath) {
        List<File> result = new ArrayList<>();
        Map<String, Integer> logicalIndexes = new LinkedHashMap<>();
        if (installedPets == null) return result;
        for (File candidate : installedPets) {
            if (candidate == null) continue;
            String identity = PetIdentity.of(candidate);
            // Files without a valid identity are never merged, so each one is kept.
            if (!PetIdentity.isValid(identity)) {
                result.add(candidate);
                continue;
            }
            Integer existingIndex = logicalIndexes.get(identity);
            if (existingIndex == null) {
                logicalIndexes.put(identity, result.size());
                result.add(candidate);
                continue;
            }
            // Only a later duplicate can take the slot. If the first occurrence is itself the
            // selected one, it stays, because no duplicate can match its path.
            if (candidate.getAbsolutePath().equals(selectedPath)) {
                result.set(existingIndex, candidate);
            }
        }
        return result;
    }

    public static boolean containsPet(List<String> installedPaths, File target) {
        if (target == null || installedPaths == null) return false;
        String targetPath = target.getAbsolutePath();
        String targetIdentity = PetIdentity.of(target);
        // A null or empty path is skipped. Identity matching is used only when the target's own
        // identity is valid, so two pets with invalid identities never match each other that way.
        for (String rawPath : installedPaths) {
            if (rawPath == null || rawPath.isEmpty()) continue;
            if (targetPath.equals(new File(rawPath).getAbsolutePath())) return true;
            if (PetIdentity.isValid(targetIdentity)
                    && targetIdentity.equals(PetIdentity.of(new File(rawPath)))) {
                return true;
            }
        }
        return false;
    }
}
