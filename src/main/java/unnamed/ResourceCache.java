package unnamed;

// Keeps the raw blobs (type-3 chunks) of the resource files by chunk index.
public class ResourceCache
{
    private byte[][] chunks;

    public ResourceCache(int chunkCount)
    {
        chunks = new byte[chunkCount][];
    }

    public void store(int chunkIndex, byte[] data)
    {
        if (chunkIndex >= chunks.length)
        {
            byte[][] grown = new byte[chunkIndex + 1][];
            System.arraycopy(chunks, 0, grown, 0, chunks.length);
            chunks = grown;
        }
        chunks[chunkIndex] = data;
    }
}
