/*
 * The QR code of a Russian payment order: the payee's details and the sum in kopecks in the
 * ST00012 text (UTF-8), drawn with ZXing.
 */
package financial.invoice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import common.base.Money;

import java.awt.image.BufferedImage;
import java.util.Map;

public class QRCodeGenerator {

	private final String text;

	public QRCodeGenerator(String name, String account, String bankName, String bic, String correspondentAccount,
			String kpp, String inn, Money amount, String purpose) {
		text = "ST00012|Name=" + name + "|PersonalAcc=" + account + "|BankName=" + bankName + "|BIC=" + bic
				+ "|CorrespAcc=" + correspondentAccount + "|KPP=" + kpp + "|PayeeINN=" + inn
				+ "|Sum=" + amount.amount.movePointRight(2).toPlainString() + "|Purpose=" + purpose;
	}

	/**
	 * A black on white square image of size pixels.
	 */
	public BufferedImage generate(int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
					Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < size; x++)
				for (int y = 0; y < size; y++)
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			return image;
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
