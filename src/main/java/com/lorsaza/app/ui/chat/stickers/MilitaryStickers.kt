/*
 * Holds a fixed, in-memory catalog of chat sticker packs inside a singleton object, built once
 * when the object is first accessed. Callers read `packs` to list packs and their stickers in the
 * declared order. They resolve a stored or received sticker id back to its data with `getSticker`,
 * which searches every pack.
 */
package com.lorsaza.app.ui.chat.stickers

/**
 * Military-themed stickers — funny phrases soldiers say.
 */
object MilitaryStickers {

    /**
     * One sticker. `emoji` may combine several code points, including multi-char surrogate pairs,
     * so its `length` is not a count of pictures. `name` is the caption text.
     */
    data class Sticker(
        val id: String,
        val emoji: String,
        val name: String
    )

    /**
     * A named group of stickers; `id` is a short key, `name` is the visible title, and `stickers`
     * keeps its declared order.
     */
    data class StickerPack(
        val id: String,
        val name: String,
        val stickers: List<Sticker>
    )

    /**
     * Three packs of twelve stickers each. The ids use a per-pack prefix (c, e, cmd) and are
     * distinct across all 36; "c1" and "cmd1" never clash because lookup compares whole strings.
     * If an id were repeated, `getSticker` would return the copy that comes earliest here.
     */
    val packs = listOf(
        StickerPack(
            id = "combat",
            name = "Боевые будни",
            stickers = listOf(
                Sticker("c1", "\ud83e\udee1", "Есть, товарищ командир!"),
                Sticker("c2", "\ud83d\udcaa\ud83c\udf96\ufe0f", "Силён как танк!"),
                Sticker("c3", "\ud83c\udfc3\u200d\u2642\ufe0f\ud83d\udca8", "На ПХД бегом!"),
                Sticker("c4", "\ud83d\ude34\ud83e\ude96", "Рота, подъём!"),
                Sticker("c5", "\ud83c\udf73\ud83e\udee0", "Каша опять..."),
                Sticker("c6", "\ud83e\uddf9\ud83d\ude24", "Наряд по столовой"),
                Sticker("c7", "\ud83c\udfaf\u2705", "Попал! В яблочко!"),
                Sticker("c8", "\ud83d\uddfa\ufe0f\ud83e\udd14", "Где мы вообще?"),
                Sticker("c9", "\u26fd\ud83d\ude9b", "Заправщик, ты где?!"),
                Sticker("c10", "\ud83d\udd27\ud83e\udd2c", "Опять БТР сломался"),
                Sticker("c11", "\ud83d\udce1\ud83d\udcf6", "Связь есть? Связи нет!"),
                Sticker("c12", "\ud83c\udf27\ufe0f\ud83c\udfd5\ufe0f", "Палатка — наш дом")
            )
        ),
        StickerPack(
            id = "emotions",
            name = "Эмоции бойца",
            stickers = listOf(
                Sticker("e1", "\ud83d\ude0e\ud83e\ude96", "Дембель неизбежен!"),
                Sticker("e2", "\ud83e\udd71\u23f0", "До дембеля 100 дней"),
                Sticker("e3", "\ud83c\udf56\ud83e\udd24", "Посылка из дома!"),
                Sticker("e4", "\ud83d\udca4\ud83d\udecf\ufe0f", "5 минут до подъёма"),
                Sticker("e5", "\ud83e\udee3\ud83d\udebf", "Вода в казарме кончилась"),
                Sticker("e6", "\ud83e\udd76\u2744\ufe0f", "Минус 30, а мы на марше"),
                Sticker("e7", "\ud83d\udd25\ud83c\udf21\ufe0f", "Плюс 40, и бронник"),
                Sticker("e8", "\ud83d\ude24\ud83d\udca2", "Кто взял мою ложку?!"),
                Sticker("e9", "\ud83e\udd73\ud83c\udf8a", "Присвоили звание!"),
                Sticker("e10", "\ud83d\ude22\ud83d\udcf1", "Телефон изъяли"),
                Sticker("e11", "\ud83d\udcaa\ud83d\ude08", "Спортзал после отбоя"),
                Sticker("e12", "\ud83e\udd1d\ud83e\udec2", "Братишка, держись!")
            )
        ),
        StickerPack(
            id = "commands",
            name = "Команды",
            stickers = listOf(
                Sticker("cmd1", "\u26a0\ufe0f\ud83d\udd34", "ТРЕВОГА!"),
                Sticker("cmd2", "\u2705\ud83d\udc4d", "Принял, выполняю!"),
                Sticker("cmd3", "\u274c\ud83d\udeab", "Отказано!"),
                Sticker("cmd4", "\u23f3\u231b", "Ждите указаний"),
                Sticker("cmd5", "\ud83d\udccd\ud83d\uddfa\ufe0f", "Координаты получены"),
                Sticker("cmd6", "\ud83d\udd04\ud83d\udd03", "Доклад обстановки!"),
                Sticker("cmd7", "\ud83d\uded1\u270b", "Стой! Кто идёт?"),
                Sticker("cmd8", "\ud83c\udfc1\u2705", "Задача выполнена!"),
                Sticker("cmd9", "\ud83d\udccb\u270d\ufe0f", "Пиши рапорт"),
                Sticker("cmd10", "\ud83d\ude81\ud83c\udd98", "Запрашиваю эвакуацию"),
                Sticker("cmd11", "\ud83d\udd0b\ud83e\udeab", "Батарея на нуле!"),
                Sticker("cmd12", "\ud83e\udee1\ud83c\udde7\ud83c\uddfe", "Служу народу!")
            )
        )
    )

    /**
     * Returns null when no sticker in any pack has exactly this id, so callers must handle unknown
     * ids.
     */
    fun getSticker(id: String): Sticker? {
        // Flattens every pack into one new list on each call, then scans it linearly. For example,
        // "cmd3" is found after passing the 24 combat and emotions stickers and the first two
        // commands, as the 27th entry.
        return packs.flatMap { it.stickers }.find { it.id == id }
    }
}
