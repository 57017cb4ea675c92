// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data.recipes;

/** The recipe book group a generated recipe is filed under. */
public enum RecipeCategory {
    MISC("misc");

    private final String folderName;

    RecipeCategory(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }
}
