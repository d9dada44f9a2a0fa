/*
 * Keeps pool images as GL textures: lazy loads go into the cache, loadImageAsTexture uploads and
 * frees bitmaps, and removing cache entries deletes their textures through GLGraphics.
 */
package velnerel.lib;

////////////////////////////////////////////////////////////////
// image pool with resource loading from MSR

public class GLImagePool extends ImagePool {
	
	@Override
	protected Image loadImage(MSR msr, int nIndex, int dwKey) {
		Image img = msr.loadChunkImage(nIndex);
		storeImage(dwKey, img);
		// A newly stored image marks the cache for sorting.
		bSortRequired = true;
		return img;
	}

	public Image loadImageAsTexture(int nMSR, int nIndex) {
		Image image = null;
		Image img = readImage(strMSR[nMSR], nIndex);

		if (img != null) {
			GLGraphics.addTexture(img);
			// The bitmap is recycled whether or not the upload worked. Images loaded this way
			// can't be redrawn with bRedraw.
			img.bmp.recycle();
			
			// A failed upload leaves the ID at -1, so null is returned.
			if (img.getTextureID() == -1) {
				img = null;
			}
			
			image = img;
		}
		
		return image;
	}
	
	@Override
	void removeElementAt(int index) {
		// The texture is deleted before the base class drops the entry.
		int nTexture =  imgCache[index].getImage().getTextureID();
		if (nTexture != -1)
			GLGraphics.releaseTexture(nTexture);
		super.removeElementAt(index);
	}

	@Override
	public void releaseAllImage() {
		for (int i = 0; i < nCacheSize; i++) {
			int nTexture =  imgCache[i].getImage().getTextureID();
			if (nTexture != -1)
				GLGraphics.releaseTexture(nTexture);
		
			imgCache[i] = null;
		}

		// Each cached texture is deleted before the chunk file is closed and the cache count is
		// reset.
		msr.closeChunkFile();

		nCacheSize = 0;
		System.gc();
	}


}
