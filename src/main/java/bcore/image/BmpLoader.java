package bcore.image;

import bcore.api.BCImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BmpLoader extends PixelWriter {

	public BmpLoader() {
	}

	public static BCImage loadImage(String filename) {
		BCImage input = null;
		if (filename.endsWith(".bmp") || filename.endsWith(".BMP")) {
			input = readBmp(filename);
		}
		return input;
	}

	public static boolean saveImage(String filename, BCImage output) {
		return false;
	}

	public static BCImage readBmp(String inputFile) {
		InputStream istr = null;
		try {
			BCImage image = null;
			if (ImageOps.resourceLoader != null) {
				istr = ImageOps.resourceLoader.open(inputFile);

				if (istr != null) {
					// readFully keeps reading when the stream hands out fewer bytes than asked
					DataInputStream data = new DataInputStream(istr);
					// a bmp file header is of 14 bytes, we skip them
					data.readFully(new byte[14]);
					// next comes BITMAPINFOHEADER (size = 40 bytes)
					byte[] bmpinfoheader = new byte[40];
					data.readFully(bmpinfoheader);
					// get those useful information from the BITMAPINFOHEADER
					int xSize = (((((bmpinfoheader[7] & 0xff) << 24) | ((bmpinfoheader[6] & 0xff) << 16)) | ((bmpinfoheader[5] & 0xff) << 8)) | (bmpinfoheader[4] & 0xff));

					int ySize = (((((bmpinfoheader[11] & 0xff) << 24) | ((bmpinfoheader[10] & 0xff) << 16)) | ((bmpinfoheader[9] & 0xff) << 8)) | (bmpinfoheader[8] & 0xff));

					int bitsPerPixel = (((bmpinfoheader[15] & 0xff) << 8) | (bmpinfoheader[14] & 0xff));

					int takenBytes = ((((bmpinfoheader[23] & 0xff) << 24) | ((bmpinfoheader[22] & 0xff) << 16)) | ((bmpinfoheader[21] & 0xff) << 8) | (bmpinfoheader[20] & 0xff));

					// number of entries in the color palette
					int paletteLength = (((((bmpinfoheader[35] & 0xff) << 24) | ((bmpinfoheader[34] & 0xff) << 16)) | ((bmpinfoheader[33] & 0xff) << 8)) | (bmpinfoheader[32] & 0xff));

					if (xSize <= 0 || ySize <= 0 || (long) xSize * (long) ySize * 4L > Integer.MAX_VALUE) {
						System.out.println("Invalid Windows Bitmap dimensions, aborting...");
						istr.close();
						return null;
					}

					int rowbytes = 0;
					int custompaletteLength = 0;
					/*If this is a 24-bit bitmap*/
					if (bitsPerPixel == 24) {
						rowbytes = ((3 * xSize + 3) / 4) * 4;

						/*Create a buffer with which to write to pixels*/
						image = createImage(createSize(xSize, ySize), 8, 3);
						if (image != null) {
							byte[] bufferBMP = new byte[image.widthStep * image.height];
							data.readFully(bufferBMP);

							/*Copy raw BMP data to buffer in image structure*/
							/*BMP rows are stored bottom-up, so the rows are flipped*/
							for (int i_y = 0; i_y < image.height; i_y++) {
								int buffIndex = (image.widthStep * (image.height
										- 1 - i_y));
								int imageIndex = (image.widthStep * i_y);
								for (int i_x = 0; i_x < image.widthStep; i_x++) {
									image.imageData[imageIndex] = (short) (bufferBMP[buffIndex] & 0xff);

									buffIndex++;
									imageIndex++;
								}
							}
							istr.close();
						}
					} else {
						/*Check if 8-bit*/
						if (bitsPerPixel == 8) {
							/*set default length of the custom palette lookup table*/
							custompaletteLength = (1) << bitsPerPixel;
							/*
							 * if palette size specified in header, use it. only BMP_8 has a
							 * palette lookup table
							 */
							if (paletteLength > custompaletteLength) {
								System.out.println("Invalid Windows Bitmap palette length, aborting...");
								istr.close();
								return null;
							}
							if (paletteLength > 0) {
								custompaletteLength = paletteLength;
							}

							/* Calculate the number of bytes used to create image */
							rowbytes = takenBytes;

							/* If no information of takenBytes, calculate manually */
							if (rowbytes == 0) {
								rowbytes = ((~31 & (bitsPerPixel * xSize + 31)) >> 3) * ySize;
							}

							/*
							 * The custom palette lookup table maps a pixel index to its
							 * color
							 */
							int[] custompaletteLookUp;
							custompaletteLookUp = new int[custompaletteLength];
							/* read the palette lookup table */
							byte[] tempbuffer = new byte[4 * custompaletteLength];
							data.readFully(tempbuffer);

							int entryOffset = 0;
							for (int i = 0; i < custompaletteLength; i++) {
								custompaletteLookUp[i] = 0xff000000 | ((((tempbuffer[entryOffset + 2] & 0xff) << 16) | ((tempbuffer[entryOffset + 1] & 0xff) << 8)) | (tempbuffer[entryOffset] & 0xff));
								entryOffset += 4;
							}

							int nwidthBMPpadded = (rowbytes / ySize) - xSize;

							/*Create 32-bit buffer to write image to*/
							int[] pixels = new int[xSize * ySize];

							/*Create 8-bit buffer to read image data from*/
							byte[] tempImage = new byte[(xSize + nwidthBMPpadded) * ySize];
							data.readFully(tempImage);

							int indexCounter = 0;
							/*Read image to buffer*/
							for (int i_y = 0; i_y < ySize; i_y++) {
								for (int i_x = 0; i_x < xSize; i_x++) {
									pixels[(ySize - i_y - 1) * xSize + i_x] = custompaletteLookUp[(tempImage[indexCounter]) & 0xff];

									indexCounter++;
								}
								indexCounter += nwidthBMPpadded;
							}

							/*create 24-bit image from buffer*/
							image = createImage(createSize(xSize, ySize), 8, 3);
							/*Write the image to the buffer in image*/
							PixelWriter.writePixels(pixels, image);
							istr.close();

						} else /*Neither 24-bit nor 8-bit*/{
							System.out.println("Not a 24-bit or 8-bit Windows Bitmap, aborting...");
							istr.close();
							image = null;
						}
					}
				}
			}
			return image;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Caught exception in loadbitmap!");
			return null;
		} finally {
			try {
				if (istr != null) istr.close();
			} catch (IOException e) {
			}
		}
	}

}
