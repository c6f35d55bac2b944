package com.prineto.navidromecraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prineto.navidromecraft.client.Harness;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.Server;

class DialogAndArmorTest {
    @AfterEach
    void leave() {
        Harness.leave();
    }

    @Test
    void enterPressesTheDialogsFirstActiveVisibleButtonWhileTheServerHasTheChannel() {
        Server server = Harness.joinServer();
        List<String> pressed = new ArrayList<>();
        DialogScreen<Object> dialog = new DialogScreen<>() {
            @Override
            protected void init() {
                // The first two buttons cannot be chosen, one inactive and one hidden, so confirm
                // is the first button that qualifies and cancel after it is never pressed.
                addButton(new Button(button -> pressed.add("inactive"))).active = false;
                addButton(new Button(button -> pressed.add("hidden"))).visible = false;
                addButton(new Button(button -> pressed.add("confirm")));
                addButton(new Button(button -> pressed.add("cancel")));
            }
        };
        dialog.init(320, 240);
        // Both of these key codes press confirm, which gives the two entries checked below; the
        // other two codes are not consumed and add nothing.
        assertTrue(dialog.pressKey(new KeyEvent(257, 0, 0)));
        assertTrue(dialog.pressKey(new KeyEvent(335, 0, 0)));
        assertFalse(dialog.pressKey(new KeyEvent(88, 0, 0)));
        assertFalse(dialog.pressKey(new KeyEvent(40, 0, 0)));
        assertEquals(List.of("confirm", "confirm"), pressed);
        server.unregister(Harness.MAIN);
        // Once the main channel is unregistered, the same key is no longer handled and the list
        // stays at two.
        assertFalse(dialog.pressKey(new KeyEvent(257, 0, 0)));
        assertEquals(2, pressed.size());
    }

    private static CallbackInfoReturnable<Boolean> shouldRender(ItemStack stack, EquipmentSlot slot) throws Exception {
        CallbackInfoReturnable<Boolean> result = new CallbackInfoReturnable<>("shouldRender", true);
        // The handler is static, so the target passed is null; its effect is read from the
        // callback's cancelled flag and return value.
        Harness.callHandler(Class.forName("com.prineto.navidromecraft.client.mixin.HeadphonesHeadItemMixin"), null,
                "navidromecraft$wornAsHeadItem", stack, slot, result);
        return result;
    }

    @Test
    void theArmorLayerDoesNotDrawHeadphonesOnTheHead() throws Exception {
        ItemStack headphones = new ItemStack(Items.LEATHER_HELMET);
        headphones.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of("navidromecraft:headphones")));
        CallbackInfoReturnable<Boolean> head = shouldRender(headphones, EquipmentSlot.HEAD);
        assertTrue(head.isCancelled());
        assertFalse(head.getReturnValue());
        assertFalse(shouldRender(headphones, EquipmentSlot.CHEST).isCancelled());
        // Headphones in the chest slot and a plain helmet without the custom model data both leave
        // the callback untouched.
        assertFalse(shouldRender(new ItemStack(Items.LEATHER_HELMET), EquipmentSlot.HEAD).isCancelled());
    }
}
