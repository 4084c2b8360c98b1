package com.ralleria.ventas.ui.other

import com.ralleria.ventas.print.PrinterTarget
import com.ralleria.ventas.print.PrinterType

/** 主界面卡片副标题：未配置返回 null */
internal fun printerSummary(target: PrinterTarget?): String? =
    if (target == null || target.address.isBlank()) null
    else if (target.type == PrinterType.BLUETOOTH) "${target.name} · ${target.paper.mm}mm"
    else "${target.address}:${target.port} · ${target.paper.mm}mm"
