/*
 * Renders a payment QR code of 300 by 300 pixels, decodes it with ZXing and compares the whole
 * text. The fields follow the ST00012 header, joined by '|', and the sum is given in kopecks.
 */
package financial.invoice;

import static org.junit.jupiter.api.Assertions.*;

import common.base.Money;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QRCodeGeneratorTest {

	@Test
	void imageCarriesThePaymentFieldsAndTheSumInKopecks() throws Exception {
		BufferedImage image = new QRCodeGenerator("ООО Ромашка", "40702810900000000001", "Банк", "044525225",
				"30101810400000000225", "770101001", "7701000001", Money.valueOf(new BigDecimal("1500.5")),
				"Оплата заявки 17").generate(300);
		// Reads the pixels row by row as ARGB ints, the layout that RGBLuminanceSource takes.
		int[] pixels = image.getRGB(0, 0, 300, 300, null, 0, 300);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels))),
				Map.of(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
		// 1500.5 × 100 = 150050 kopecks.
		assertEquals("ST00012|Name=ООО Ромашка|PersonalAcc=40702810900000000001|BankName=Банк|BIC=044525225"
				+ "|CorrespAcc=30101810400000000225|KPP=770101001|PayeeINN=7701000001|Sum=150050|Purpose=Оплата заявки 17", text);
	}
}
