/**
 * Loads a game's assets in stages, one asset per call, so a caller can spread loading over many
 * frames. Each StageEntry lists image ids, which index names and items, and sound ids, which index
 * paths and results. loadNext loads that stage's images first and then its sounds, and getProgress
 * turns the two counters into a percentage. The stages array is not built here, so it must be
 * filled before loadNext, getProgress or unloadStage is called. Sounds go through the GameCanvas,
 * and the track ids it returns are kept in results.
 */
public abstract class AssetLoader {
    private String[] names;
    private String[] paths;
    private int stageCount = 1;
    private int stage = 0;
    private String[][] stageTexts;
    public TileSheet[] items;
    public int[] results;
    public GameCanvas canvas;
    public StageEntry[] stages;
    /**
     * When false, a failing image is not counted, so the next loadNext retries the same image;
     * failing sounds are skipped past by default.
     */
    public boolean skipFailedImages = false;
    public boolean skipFailedSounds = true;

    public AssetLoader(GameCanvas canvas, String[] names, String[] paths,
                       String[][] stageTexts, int stageCount) {
        this.canvas = canvas;
        this.stageCount = stageCount;
        this.names = names;
        this.paths = paths;
        this.stageTexts = stageTexts;
        results = new int[paths.length];
        items = new TileSheet[names.length];

        for (int i = 0; i < names.length; i++)
            items[i] = new TileSheet();
    }

    public void unloadStage(int index) {
        stages[index].release();
        System.gc();
    }

    public TileSheet getItem(int index) {
        if (items[index].image != null)
            return items[index];

        return null;
    }

    public String getStageText(int index) {
        return stageTexts[stage][index];
    }

    public int getResult(int index) {
        return results[index];
    }

    private int loadImage(int index) {
        if (items[index].image == null)
            return items[index].load(names[index]);

        return 0;
    }

    private int loadSound(int index) {
        results[index] = canvas.loadTrack(paths[index]);
        boolean loaded = results[index] != -1;
        // Maps the canvas's -1 failure to 3; on success results keeps the track id for getResult.
        return !loaded ? 3 : 0;
    }

    public int loadNext(int index) {
        int result = 0;

        if (stages[index].loadedImages < stages[index].imageCount) {
            result = loadImage(stages[index].imageIds[stages[index].loadedImages]);

            if (skipFailedImages || result == 0)
                stages[index].loadedImages++;
        } else if (stages[index].loadedSounds < stages[index].soundCount) {
            result = loadSound(stages[index].soundIds[stages[index].loadedSounds]);

            if (skipFailedSounds || result == 0)
                stages[index].loadedSounds++;
        }

        return result;
    }

    /**
     * Integer percent over both kinds of asset: with 3 images and 2 sounds of which 2 are loaded,
     * (2 * 100) / 5 gives 40. A stage with no assets reports 100 at once.
     */
    public int getProgress(int index) {
        if (stages[index].imageCount + stages[index].soundCount > 0)
            return (stages[index].loadedImages + stages[index].loadedSounds) * 100 /
                    (stages[index].imageCount + stages[index].soundCount);

        return 100;
    }

    public int getStageCount() {
        return stageCount;
    }

    public void setStage(int index) {
        stage = index;
    }

    /**
     * One loading stage: the images and sounds it loads, and how many of each have loaded.
     */
    public class StageEntry {
        public int imageCount;
        public int[] imageIds;
        public int loadedImages;
        public int soundCount;
        public int[] soundIds;
        public int loadedSounds;

        public StageEntry(int[] imageIds, int[] soundIds) {
            this.imageIds = imageIds;
            this.soundIds = soundIds;
            imageCount = imageIds.length;
            soundCount = soundIds.length;
        }

        /** Drops the stage's images and rewinds it, so a later load of the stage loads it again. */
        public void release() {
            for (int i = 0; i < imageCount; i++)
                items[imageIds[i]].release();

            loadedImages = 0;
            loadedSounds = 0;
        }
    }
}
