/*
 * Loads a palette-indexed sprite sheet from a binary resource and draws its frames as ARGB images.
 * readFrom reads the flag word, then readHeader reads sizes, palettes and all packed frame bytes,
 * and readFrom then reads the optional width/height table and each frame's byte length to build
 * frameOffsets. selectPalette(int, int) must run next, to allocate the image arrays and either
 * build every frame for one palette at once or set up a ring of cache slots. drawFrameWithVariant
 * decodes frames on demand through decodePixels into Images and draws them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  byte[] frameData;
  /**
   * Start of each frame's bytes within frameData, as running sums of the per-frame lengths read in
   * readFrom.
   */
  int[] frameOffsets;
  int currentPalette = -1;
  /**
   * Indexed by frame + palette * frameCount, so each palette has its own block of frameCount
   * images.
   */
  Image[] frameImages;
  int[][] cachedPixels;
  int[][] palettes;
  int[] pixelBuffer;
  /**
   * Shared by every sheet for frames of at most 2048 pixels, so its contents hold only until the
   * next decode in any sheet.
   */
  static int[] sharedBuffer = new int[2048];
  int[] frameVariants;
  int[] cacheSlots;
  int cacheCursor;
  int cacheSize;
  int[][][] paletteCache;
  /**
   * Bit 0x400 selects fixed-size frames of one byte per pixel; 0x80000 adds a per-frame
   * width/height table; 0x200000 makes frame lengths shorts instead of bytes.
   */
  int flags;
  int fixedWidth;
  int fixedHeight;
  int dataSize;
  int shift;
  int indexMask;
  int frameCount;
  byte[] frameSizes;
  int frameWidth;
  int frameHeight;
  boolean cacheRawPixels = false;
  int[] fallbackPixels;
  
    public final void load(String path)
    {
      try
      {
        DataInputStream stream;
        // The path resolves against this class's loader; use absolute "/..." paths. Failures
        // leave the sheet partly filled and are not reported.
        stream = new DataInputStream(getClass().getResourceAsStream(path));
        readFrom(stream);
        stream.close();
      }
      catch (Exception e) {}
    }
  

  public final void readFrom(DataInputStream stream)
  {
    int offset = 0;
    try
    {
      flags = stream.readInt();
      readHeader(stream);
      // The size table follows the packed frame data in the stream, since readHeader has already
      // read dataSize bytes; it holds one width byte and one height byte per frame.
      if ((flags & 0x80000) != 0) {
        frameCount = stream.readUnsignedShort();
        frameSizes = new byte[frameCount * 2];
        stream.readFully(frameSizes);
      }
      frameOffsets = new int[frameCount];
      
      // Lengths accumulate: with byte lengths 10, 6 and 20, frames 0, 1 and 2 start at offsets 0,
      // 10 and 16.
      for(int frame = 0;frame<frameCount;frame++) {
        frameOffsets[frame] = offset;
        if ((flags & 0x400) != 0) {
            offset += 256;
          } else if (0 != (flags & 0x200000)) {
          	offset += stream.readShort();
        } else {
        	offset +=stream.read();
          }
        }
      // This does nothing when palette 0 is already selected.
      selectPalette(0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    System.gc();
  }
  
  private final void readHeader(DataInputStream stream)
  {
    try
    {
      if ((flags & 0x400) != 0) {
        fixedWidth = (stream.read() & 0xFF);
        fixedHeight = (stream.read() & 0xFF);
        frameCount = (stream.readShort() & 0xFFFF);
      } else {
        shift = (stream.read() & 0xFF);
        // For shift 4 this is 0xFF >> 4 = 0x0F, keeping the low four bits as the index.
        indexMask = (0xFF >> 8 - shift);
      }
      dataSize = stream.readInt();
      palettes = new int[stream.read() & 0xFF][];
      
      int colorCount = stream.read() & 0xFF;
      int paletteCount = palettes.length;
      
      for(int p = 0; p < paletteCount; p++) {
        palettes[p] = new int[colorCount];
      
      for(int c = 0;c<colorCount;c++) {
        // expand a 4-bit-per-channel ARGB color to 8 bits per channel
        int packed = stream.readUnsignedShort();
        // Each nibble times 0x11 fills a byte: packed 0xF80F gives alpha 0xFF, red 0x88, green
        // 0x00, blue 0xFF.
        palettes[p][c] = ((packed & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((packed & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((packed & 0xF0) >>> 4) * 4352 & 0xFF00 | (packed & 0xF) * 17;
        // Opaque magenta is stored with alpha 0, so createRGBImage with processAlpha true leaves
        // it transparent.
        if (palettes[p][c] == -65281) {
        	palettes[p][c] = 16711935;
        }
      
      }
      
      }
      this.paletteCache = new int[paletteCount][][];
      frameData = new byte[dataSize];
      stream.readFully(frameData);
    }
    catch (Exception e) {}
    
    System.gc();
  }
  
  /**
   * Builds, once per palette, a table per color holding (255 >> shift) + 1 copies of that color.
   * Returns true only when the selection changed; an index at or beyond the palette count leaves
   * currentPalette as it was and returns false.
   */
  public final boolean selectPalette(int paletteIndex) {
    boolean changed = false;
    if (currentPalette != paletteIndex) {
      if (paletteIndex < palettes.length) {
        currentPalette = paletteIndex;
        if (paletteCache[paletteIndex] == null) {
          paletteCache[paletteIndex] = new int[palettes[paletteIndex].length][];
          for (int i = 0; i < paletteCache[paletteIndex].length; i++) {
            paletteCache[paletteIndex][i] = new int[(255 >> shift) + 1];
            
            for(int y =0; y <= (255 >> shift); y++ ) {
            paletteCache[paletteIndex][i][y] = palettes[paletteIndex][i];
            }
          }
        }
        changed = true;
      }
    }
    return changed;
  }
  
  public final void selectPalette(int paletteIndex, int cacheSize)
  {
    // 初始化帧图片数组
    if (frameImages == null) {
      frameImages = new Image[palettes.length * frameCount];
      if (cacheRawPixels) {  // 可选的原始像素缓存
        cachedPixels = new int[palettes.length * frameCount][];
      }
    }
    
    // 初始化帧变体缓存
    if (frameVariants == null) {
      frameVariants = new int[palettes.length * frameCount];
    }
    
    // Resetting to -1 forces the one-argument selectPalette to run its body even when this palette
    // is already current.
    currentPalette = -1;
    selectPalette(paletteIndex);
    
    // 不缓存模式：预生成所有帧图片
    if (cacheSize == 0) {
      // Prebuilt images leave frameVariants at 0, which matches the variant drawFrame passes, so
      // they are reused rather than rebuilt.
      for (int i = 0; i < frameCount; i++) {
        decodeFrameSize(i);  // 解码帧尺寸
        if (frameWidth > 0 && frameHeight > 0) {  // 有效尺寸检查
          decodeFramePixels(i, frameWidth * frameHeight);  // 解码像素
          int imageIndex = i + paletteIndex * frameCount;
          
          // 透明色处理：将品红色(255,0,255)转换为透明
          for (int j = 0; j < pixelBuffer.length; j++) {
            if ((pixelBuffer[j] & 0xFFFFFF) == 16711935) {  // 品红色检测
              pixelBuffer[j] = 0;  // 转为完全透明
            }
          }
          
          // 创建带Alpha通道的图片
          frameImages[imageIndex] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
          
          // 可选：缓存原始像素数据
          if (cacheRawPixels) {
            cachedPixels[imageIndex] = new int[pixelBuffer.length];
            // The copy is needed because pixelBuffer may be the shared buffer, which the next
            // decode overwrites.
            System.arraycopy(pixelBuffer, 0, cachedPixels[imageIndex], 0, pixelBuffer.length);
          }
        }
      }
    } 
    // 缓存模式：初始化缓存槽
    else {
      this.cacheSize = cacheSize;
      cacheSlots = new int[cacheSize];
    }
  }
  
  
  /**
   * After this, selectPalette(int, int) must run again before drawing, since frameImages is null.
   */
  public final void clearImages() {
	    if (frameImages != null) {
	      for (int i = 0; i < frameImages.length; i++) {
	        this.frameImages[i] = null;
	      }
	      frameImages = null;
	    }
	    this.cacheSlots = null;
	  }
  
  /**
   * After this, load must run again before the sheet can be drawn.
   */
  public final void release()
  {
    frameData = null;
    frameOffsets = null;
    palettes = null;
    currentPalette = -1;
    frameVariants = null;
    paletteCache = null;
    clearImages();
    frameSizes = null;
  }
  
  /**
   * Writes the result into frameWidth and frameHeight rather than returning it; for frame 3 the
   * table bytes read are at positions 6 and 7, each 0 to 255.
   */
  public final void decodeFrameSize(int frame) {
    if ((flags & 0x400) != 0) {
      frameWidth = fixedWidth;
      frameHeight = fixedHeight;
    } else {
      frame *= 2;
      frameWidth = (frameSizes[frame] & 0xFF);
      frameHeight = (frameSizes[(frame + 1)] & 0xFF);
    }
  }
  
  private final void decodeFramePixels(int frame, int count)
  {

    decodePixels(frame, count, 0);
  }
  
  
  /**
   * Fixed-size sheets use each byte whole as a palette index. Other sheets use packed bytes: with
   * shift 4, byte 0x32 yields four pixels of palette color 2 and byte 0x05 one pixel of color 5.
   * When fallbackPixels is set, an opaque white result (-1) takes the pixel at the same position
   * from fallbackPixels, except for single pixels with a nonzero variant.
   */
  private final void decodePixels(int frame, int count, int variant){

    int pixel = 0;
    int color;
    int code;
    if (count > 2048) {
       pixelBuffer = new int[count];
    } else {
       pixelBuffer = sharedBuffer;
    }
    int[] palette = palettes[currentPalette];
    int pos = frameOffsets[frame];
    while (pixel < count) {
      if ((flags & 0x400) != 0) {
        pixelBuffer[pixel] = palette[(frameData[pos] & 0xFF)];
        pos++;
        pixel++;
      }
      else {
        // high bits hold the run length minus one, low bits the palette index
        if ((code = frameData[pos] & 0xFF) >> shift == 0) {
          if (variant != 0) {
            color = palette[(frameData[pos] & indexMask)];
            pos++;
            // The variant must be 0 to 7. Colours with zero alpha, such as the magenta key, are left unchanged.
            int[] shades = { 0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064 };
            if ((color & 0xFF000000) != 0) {
              color += shades[variant];
            }        
            pixelBuffer[(pixel++)] = color;
          }
          else if (fallbackPixels != null) {
        	  color = palette[(frameData[pos] & indexMask)];
            pos++;
            pixelBuffer[(pixel++)] = (color == -1 ? fallbackPixels[pixel - 1] : color);
          }
          else {
            pixelBuffer[(pixel++)] = palette[(frameData[pos] & indexMask)];
            pos++;
          }
        }
        else {
          color = palette[(frameData[pos] & indexMask)];
          pos++;
          if (variant != 0) {
            int[] shades = { 0, 419430400, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064 };
            if ((color & 0xFF000000) != 0) {
              color += shades[variant];
            }
          }

          for(int h=0;h<(code >> shift) + 1;h++){
            if (fallbackPixels != null) {
              pixelBuffer[(pixel++)] = (color == -1 ? fallbackPixels[pixel - 1] : color);
            }
            else {
              pixelBuffer[(pixel++)] = color;
            }
          }
        }
      }
    }
    
  }
  






  public final void drawFrame(Graphics graphics, int frame, int x, int y, int transform)
  {
    drawFrameWithVariant(graphics, frame, x, y, transform, 0);
  }
  
  /**
   * Draws nothing when frame is out of range, no palette is selected or the frame's size is zero.
   * selectPalette(int, int) must have run, since frameImages is read here.
   */
  public final void drawFrameWithVariant(Graphics graphics, int frame, int x, int y, int transform, int variant)
  {
    if ((frame >= frameCount) || (currentPalette < 0)) {
      return;
    }
    decodeFrameSize(frame);
    if ((frameWidth <= 0) || (frameHeight <= 0)) {
      return;
    }
    int imageIndex = frame + frameCount * currentPalette;
    // An image is rebuilt when it is missing or was built with a different variant.
    if ((frameImages[imageIndex] == null) || (frameVariants[imageIndex] != variant)) {
      // Cache mode works as a ring: with cacheSize 3, new images take slots 0, 1, 2 and then slot
      // 0 again, dropping the image that slot named.
      if (cacheSlots != null) {
        // each slot holds the image index in the high 16 bits and a use count in bits 8-15
        if (cacheSlots[cacheCursor] >= 0)
          frameImages[(cacheSlots[cacheCursor] >> 16)] = null;
        cacheSlots[cacheCursor] = (imageIndex << 16);
        
        cacheSlots[cacheCursor] += 256;
        
        cacheCursor = ((cacheCursor + 1) % cacheSize);
        decodePixels(imageIndex % frameCount, frameWidth * frameHeight, variant);
        frameVariants[imageIndex] = variant;
        
        try
        {
          frameImages[imageIndex] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
        }
        catch (Exception e) {}
        if (cacheRawPixels) {
          cachedPixels[imageIndex] = new int[pixelBuffer.length];
          System.arraycopy(pixelBuffer, 0, cachedPixels[imageIndex], 0, pixelBuffer.length);
        }
        
      }
      else {
        decodePixels(imageIndex % frameCount, frameWidth * frameHeight, variant);
        frameVariants[imageIndex] = variant;
        
        try
        {
          frameImages[imageIndex] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
        }
        catch (Exception e) {}
      }
    }
    
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the region's top-left corner.
    graphics.drawRegion(frameImages[imageIndex], 0, 0, frameWidth, frameHeight, transform, x, y, 20);
    // Dropping the reference lets a large per-frame array be collected; sharedBuffer stays in its
    // static field.
    pixelBuffer = null;
  }
  
  /**
   * Raises the use count of the first slot naming imageIndex by one; at count 255 (0xFF00) the
   * count and the low byte are both set to 1, keeping the image index. Does nothing when no slot
   * matches or no cache exists.
   */
  public final void releaseSlot(int imageIndex)
  {
    for (int i = 0; i < cacheSize; i++) {
      if ((cacheSlots != null) && (cacheSlots[i] >> 16 == imageIndex)) {
        // the use count wraps back to 1 once it reaches its maximum
        if (65280 == (cacheSlots[i] & 0xFF00)) {
          cacheSlots[i] = ((cacheSlots[i] & 0xFFFF0000) + 257);
          return;
        }
        cacheSlots[i] += 256;
        return; }
    }
  }
}
