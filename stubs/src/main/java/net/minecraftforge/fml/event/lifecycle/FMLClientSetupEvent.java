// Stand-in for the host's FMLClientSetupEvent: posted once on the mod bus at client start (see README).
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
