package punchy.scratchbedrock;
import java.io.File;
import net.minecraft.world.item.*;
import org.junit.jupiter.api.Test;
import punchy.testsupport.GameFixture;
class ScratchPrintTest {
  @Test void print() {
    GameFixture g = new GameFixture(new File("/tmp/bedrock-gd"), new ItemStack(Items.BLAZE_ROD), new ItemStack(Items.BLAZE_ROD));
    for (int i = 0; i < 3; i++) g.tick();
    g.renderFrame(0.5F).submissions().forEach(System.out::println);
  }
}
