/*
 * Static catalogue of built-in characters: getAllPets builds the list on each call and findById
 * scans it by exact id.
 */
package com.example.jishu_yanzheng.pet;

import com.ywc.AMi.R;

import java.util.Arrays;
import java.util.List;

public class PetRepository {

    // 根据 petId 找角色
    public static PetCharacter findById(String petId) {
        // A null id returns null at once; an unknown id also ends with null after the scan.
        if (petId == null) return null;
        for (PetCharacter pet : getAllPets()) {
            if (petId.equals(pet.getId())) {
                return pet;
            }
        }
        return null;
    }

    // 全部内置角色列表
    public static List<PetCharacter> getAllPets() {
        // Arrays.asList gives a fixed-size list, so callers can read it but not add or remove
        // entries.
        return Arrays.asList(
                new PetCharacter(
                        "mili",
                        "米粒",
                        true,
                        "pet_skin",
                        R.drawable.pet_bg,
                        "@pet_painter",
                        "它会一直陪在你的桌面上。你可以轻点互动，也可以把它收到屏幕边缘，需要时再把它唤回来。"
                )
        );
    }


}
