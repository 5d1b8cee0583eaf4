/*
 * Supplies Chinese display text as one map from dotted keys to strings, covering reconnect
 * notices, hotkey labels, control-menu and settings text, picture-quality modes, peripherals,
 * power dialogs, gesture guides, file-transfer messages and privacy-policy text. The single
 * function holds no state, so callers fetch a string by key from the returned map and fill in any
 * format placeholders themselves.
 */
package app.locale.strings

/**
 * Each call evaluates the whole mapOf expression again and returns a new read-only map, so callers
 * that look up often should keep one result instead of calling repeatedly. A key that is not
 * listed yields null from get, and nothing here supplies a fallback. A repeated key would keep
 * only its last value. Entries with %s or %d expect String.format arguments: for example,
 * "disconnect.user.scheduled.shutdown.notice" formatted with 30 reads as "…断开连接后30分钟执行自动关机…". The
 * privacy entries are sentence fragments, such as "、" and "。", meant to be joined in order around
 * link text.
 */
fun getMessages(): Map<String, String> = mapOf(
    "confirm" to "确定",
    "cancel" to "取消",
    "reconnect.title" to "自动连接中",
    "reconnect.cancel.desc" to "取消重连",
    "reconnect.desktop.desc" to "正在恢复云电脑的连接，请稍候...",
    "reconnect.app.desc" to "正在恢复连接，请稍候...",

    "keyboard.hotkey" to "组合",
    "keyboard.hot.key" to "组合键",
    "combination.key.back" to "返回",

    // 热键描述 - 基础操作
    "combination.key.ctrl.a.des" to "全选",
    "combination.key.ctrl.c.des" to "复制",
    "combination.key.ctrl.v.des" to "粘贴",
    "combination.key.ctrl.x.des" to "剪切",
    "combination.key.ctrl.s.des" to "保存",
    "combination.key.ctrl.z.des" to "撤销",

    // 热键描述 - 功能操作
    "combination.key.ctrl.shift.a.des" to "钉钉截屏",
    "combination.key.ctrl.shift.s.des" to "系统截屏",
    "combination.key.ctrl.shift.des" to "切换输入法",
    "combination.key.win.r.des" to "打开\"运行\"",
    "combination.key.win.e.des" to "文件管理器",
    "combination.key.win.d.des" to "显示桌面",
    "combination.key.ctrl.e.des" to "快速搜索",

    // 热键描述 - 窗口操作
    "combination.key.ctrl.w.des" to "关闭",
    "combination.key.ctrl.shift.t.des" to "恢复关闭的网页",
    "combination.key.ctrl.tab.des" to "切换窗口",
    "combination.key.ctrl.alt.del" to "Ctrl+Alt+Del",
    "combination.key.ctrl.alt.del.des" to "安全中心",
    "combination.key.ctrl.shift.esc.des" to "任务管理器",
    "combination.key.alt.tab.des" to "切换应用",
    "hot.key.minimize" to "最小化",
    "hot.key.switch.window" to "切换窗口",
    "hot.key.back.to" to "返回桌面",
    "hot.key.copy" to "复制",
    "hot.key.paste" to "粘贴",
    "hot.key.delete" to "删除",
    "hot.key.close" to "关闭",
    "hot.key.pageup" to "上一页",
    "hot.key.pagedown" to "下一页",
    "toast.mouse.mode" to "已切换为鼠标模式",
    "toast.touch.mode" to "已切换为触控模式",

    // 控制菜单
    "control.manger" to "管理",
    "control.performance.information" to "状态检测",
    "control.mouse.mode" to "切换为触控",
    "control.touch.mode" to "切换为鼠标",
    "control.virtual.keyboard" to "虚拟键盘",
    "control.virtual.shortcut.key" to "虚拟快捷键",
    "control.power.supply" to "电源",
    "control.shutdown" to "关机",
    "control.restart" to "重启",
    "control.cut.off" to "断连",
    "control.hibernate" to "休眠",

    // 设置页面
    "settings.resolution.options" to "分辨率",
    "settings.cloud.screen.scale.notice" to "若觉得屏幕上显示的文本太小，可在此处选择更大的缩放比例来放大。",

    "settings.cloud.desktop.resolution.options.notice" to "设置云电脑分辨率",

    "settings.cloud.app.resolution.options.notice" to "设置分辨率",
    "settings.resolution.feedback" to "触感反馈",
    "settings.resolution.scale" to "缩放设置",
    "settings.resolution.feedback.notice" to "开启触感反馈后，您在云电脑内的触控单击操作和长按操作时均会触发震动反馈。",
    "settings.resolution.feedback.notice.app" to "开启触感反馈后，触控单击操作和长按操作时均会触发震动反馈。",
    "toast.disconnect.desktop" to "云电脑断开连接时，是否需要弹窗提示",
    "toast.disconnect.app" to "断开连接时，是否需要弹窗提示",

    // 通用
    "manager" to "管理",
    "preference" to "偏好",
    "peripheral" to "外设",
    "show" to "显示",

    "control" to "操控",

    // 标题
    "cloud.computer.assistant" to "云电脑助理",
    "cloud.app.assistant" to "云应用助理",
    "disconnect.popup.reminder" to "断连弹窗提醒",

    // 使用状态
    "open" to "开启",
    "close" to "关闭",

    "pip" to "悬浮窗",
    "float.window.bubble" to "开启后，当您从云电脑切换使用其他应用时，连接中的云电脑窗口将自动切换为悬浮小窗模式。点击小窗可切换回云电脑界面。",
    "float.window.open" to "已开启悬浮窗",
    "float.window.close" to "未开启悬浮窗",

    // 权限请求
    "float.window.permission.title" to "悬浮窗模式",
    "float.window.permission.content" to "请在系统设置中允许无影云电脑进去\"画中画模式\"后，悬浮窗模式才能正常使用。",

    // 按钮
    "goto.authorization" to "前往授权",
    "not.open.yet" to "暂不开启",

    "open.pip" to "开启悬浮窗",
    "picture" to "画面",


    // 画质设置
    "custom" to "自定义",
    "picture.quality.first" to "画质优先",
    "picture.first.notice" to "画质优先模式下，云电脑所支持的最高帧率为30FPS，最高画质为优质",

    "fps.first" to "流畅优先",
    "fps.first.notice" to "流畅优先模式下，云电脑所支持最高帧率为60FPS，最高画质为良好",

    "smart.mode" to "智能模式",
    "smart.mode.notice" to "智能模式下，云电脑将根据使用场景、设备和网络情况，自动调整帧率和画质",

    "max.fps" to "最高帧率",

    "max.picture" to "最高画质",

    // 自定义帧率输入
    "fps" to "FPS",
    "fps.input.range" to "输入范围10-60",
    "fps.input.range.warn" to "输入范围仅支持10-60",

    // Toast 消息 - 模式切换
    "picture.mode.change.to.custom" to "画面模式切换至自定义",
    "picture.mode.change.to.best.performance" to "画面模式切换至流畅优先",
    "picture.mode.change.to.smart.mode" to "画面模式切换至智能模式",
    "picture.mode.change.to.best.quality" to "画面模式切换至画质优先",
    "picture.custom.suc" to "画面设置已自定义成功",

    // 画质等级
    "generally" to "一般",
    "good" to "良好",
    "high.quality" to "优质",
    "lossless" to "无损",
    "auto" to "自动",
    "image.quality.admin.restricted" to "IT管理员已禁用",
    "custom.picture.notice" to "帧率越高，画质越好，对设备和网络的要求越高；实时帧率和画质根据设备和网络进行动态调整",

    // 外设 - 表格标题
    "peripheral.information.name" to "外设名称",
    "peripheral.internal.disk.name" to "内部存储设备",
    "peripheral.information.permission.state" to "权限状态",
    "peripheral.information.operation" to "操作",

    // 外设 - 设备名称和状态
    "peripheral.local.cameras" to "本地摄像头",
    "peripheral.dev.unauthorized" to "未授权",
    "peripheral.grant.permission" to "前往授权",
    "peripheral.admin.restricted" to "管理员已设限",
    "peripheral.read.only" to "只读",
    "peripheral.normal.use" to "正常使用",

    // 外设 - 安全弹出
    "peripheral.secure.eject" to "安全弹出",

    "peripheral.connect" to "连接",

    "peripheral.are.you.sure.secure.eject.u.disk.title" to "安全弹出U盘",
    "peripheral.are.you.sure.secure.eject.u.disk" to "确认要安全弹出U盘吗?",

    // 外设 - 镜像画面
    "mirror.screen" to "镜像画面",
    "mirror.screen.open" to "预览镜像开启",
    "mirror.screen.close" to "预览镜像关闭",

    // 连接状态
    "connect.suc" to "连接成功",
    "disconnect.suc" to "断开成功",

    // 性能信息
    "performance.information.end.to.end.delay" to "端到端延迟",
    "performance.information.network.delay" to "网络延迟",
    "performance.information.fps" to "当前帧率",
    "performance.information.resolution" to "分辨率",
    "performance.information.total.bandwidth" to "总流量",
    "performance.information.downstream.bandwidth" to "下行带宽",
    "performance.information.upstream.bandwidth" to "上行带宽",
    "performance.information.protocol.type" to "协议类型",
    "performance.information.cpu.usage" to "CPU负载",

    // 当前画质
    "current.picture" to "当前画质",
    "setting.picture" to "画面设置",

    // 关机
    "shutdown.title" to "确认要关机云电脑 %s ?",
    "shutdown.notice" to "关机前请确认已保存云电脑内的文件",

    // 重启
    "reboot.title" to "确认要重启云电脑 %s ?",
    "reboot.notice" to "重启前请确认已保存云电脑内的文件",

    // 断开连接
    "disconnect.title" to "您确认断开和云电脑的连接吗？",
    "disconnect.notice" to "再次连接后，云电脑内的文件会和断开连接前一致。",

    // 上传断开通知
    "uploading.disconnect.notice" to "当前有文件正在传输中，如断连云电脑则会中止传输任务。",
    "uploading.shutdown.notice" to "当前有文件正在传输中，如云电脑关机则会中止传输任务。",
    "uploading.restart.notice" to "当前有文件正在传输中，如云电脑重启则会中止传输任务。",
    "uploading.hibernate.notice" to "当前有文件正在传输中，如云电脑休眠则会中止传输任务。",

    // 休眠
    "hibernate.title" to "云电脑休眠",
    "hibernate.notice" to "云电脑进入休眠后,云端算力将不再扣费（存储收费）。此台云电脑休眠15天后将自动关机，请及时保存云电脑内的数据。 确认执行休眠命令吗？",
    "hibernate.description" to "云电脑进入休眠后,云端算力将不再扣费（存储收费）。此台云电脑休眠15天后将自动关机，请及时保存云电脑内的数据。",

    "exit.app.title" to "您确认断开连接吗？",
    "exit.app.notice" to "断开连接后将遵循您的企业IT管理员配置的\"云资源定时回收策略\"，如执行回收则文件将被清除，请及时保存数据。",

    "connect.loading.des" to "云电脑连接中，请稍候...",
    "connect.app.loading.des" to "连接中，请稍候...",
    // 动作标签
    "disconnect" to "断开连接",
    "hibernate.now" to "立即休眠",

    // 自动连接
    "auto.connect.on" to "自动连接开",
    "auto.connect.off" to "自动连接关",
    "category.network.printer" to "网络打印机",
    "category.camera" to "摄像头",
    "category.storage" to "存储设备",
    "category.other" to "其他设备",
    "disconnect.user.scheduled.shutdown.notice" to "由于您配置了此台云电脑的断连定时策略，此电脑将会在断开连接后%d分钟执行自动关机。请及时保存电脑内的数据，以防止丢失。",
    "disconnect.user.scheduled.hibernate.notice" to "由于您配置了此台云电脑的断连定时策略，此电脑将会在断开连接后%d分钟执行自动休眠。",
    "disconnect.admin.scheduled.shutdown.notice" to "由于您的企业IT管理员配置了此台云电脑的断连定时策略，此电脑将会在断开连接后%d分钟执行自动关机。请及时保存电脑内的数据，以防止丢失。",
    "disconnect.admin.scheduled.hibernate.notice" to "由于您的企业IT管理员配置了此台云电脑的断连定时策略，此电脑将会在断开连接后%d分钟执行自动休眠。",
    // 其他
    "not.remind.again" to "不再提示",
    "got.it" to "知道了",

    "gesture.guide" to "手势指引",
    "gesture.feedback" to "反馈与建议",
    "gesture.guide.title" to "云电脑操作指引",
    "gesture.guide.title.tow" to "触控教学",
    "gesture.guide.all.fingers" to "全部手势",
    "gesture.guide.single.finger" to "单指",
    "gesture.guide.two.fingers" to "双指",

    // 单指操作
    "gesture.guide.single.click" to "单击",
    "gesture.guide.lock.app.or.file" to "锁定应用/文件",
    "gesture.guide.double.click" to "双击",
    "gesture.guide.open.app.or.file" to "打开应用/文件",
    "gesture.guide.long.press" to "长按",
    "gesture.guide.show.more.commands" to "显示更多命令 (如右键单击)",
    "gesture.guide.drag.title" to "拖移",
    "gesture.guide.drag.app.or.file.with.scroll" to "拖移应用/文件，滚轮上滑/下滑",
    // 双指操作
    "gesture.guide.zoom.in" to "放大",
    "gesture.guide.zoom.in.description" to "将云电脑的画布放大，分辨率不变",
    "gesture.guide.zoom.out" to "缩小",
    "gesture.guide.zoom.out.description" to "将云电脑的画布缩小，分辨率不变",
    "gesture.guide.drag.canvas" to "拖移画面",
    "gesture.guide.switch.mouse.touch.mode" to "切换触控模式与鼠标模式",
    "gesture.guide.show.virtual.keyboard" to "呼出虚拟键盘",
    "gesture.guide.single.finger.touch" to "单指触控教学",
    "gesture.guide.multi.finger.touch" to "多指触控教学",
    "gesture.guide.multi.finger.touch.tutorial" to "多指触控教学",
    "gesture.guide.two.finger.double.click" to "双指双击",
    "gesture.guide.two.finger.long.press" to "双指长按2秒",
    "gesture.guide.simulate.mouse" to "模拟鼠标",
    "gesture.guide.mouse.lef" to "鼠标左键",
    "gesture.guide.mouse.left.sub" to "单指轻按",
    "gesture.guide.mouse.right" to "鼠标右键",
    "gesture.guide.mouse.right.sub" to "单指长按",
    "gesture.guide.zoom.and.scroll" to "缩放与滚动",
    "gesture.guide.zoom" to "缩放",
    "gesture.guide.zoom.sub" to "双指捏合",
    "gesture.guide.scroll" to "滚动",
    "gesture.guide.scroll.sub" to "单指拖动",
    "gesture.guide.drag" to "缩放后拖动桌面",
    "gesture.guide.drag.sub" to "双指捏合放大桌面后，双指滑动",
    "gesture.guide.not.show" to "下次连接不再显示",
    "gesture.guide.local.keyboard" to "自动弹出本地系统键盘配置入口",
    "gesture.guide.local.keyboard.route" to "悬浮球-管理-偏好-操控",
    "display.mode.admin.office.title" to "日常办公场景",
    "display.mode.admin.design.title" to "设计及3D应用场景",
    "display.mode.admin.office" to "此策略为管理员预设，满足大多数日常办公场景中的画质和画面流畅度需要",
    "display.mode.admin.design" to "此策略为管理员预设，适用于设计软件和3D应用等画面剧烈变化时的使用需要",
    "display.mode.admin.custom" to "管理员为您预设了画面显示策略",
    "file.transfer" to "文件传输",

    "file.transferring" to "文件传输",

    "file.transfer.upload" to "上传",
    "file.transfer.download" to "下载",


    "local.keyboard" to "本地系统键盘",
    "auto.local.keyboard" to "自动弹出本地系统键盘",
    "open.local.keyboard" to "云电脑内使用本地系统键盘",
    "auto.local.keyboard.description" to "开启后，编辑模式下自动弹出本地系统键盘",
    "open.local.keyboard.description" to "禁用后云电脑内将不支持自动或手动唤起本地系统键盘进行输入",
    "notice.title.tips" to "需要开启设备文件和媒体权限",
    "notice.permission.msg" to "可在本地手机\"设置-权限管理\"中设置",
    "goto.permission" to "去授权",
    "intercept.cursor" to "截获光标",
    "intercept.cursor.description" to "适用于3D类应用和游戏场景。优化了3D软件内的鼠标旋转体验，同时光标将被%d截获，无法移动出%d窗口。",
    "release.cursor.shortcut.key" to "释放光标快捷键",
    "release.cursor.shortcut.key.description" to "通过双击Esc键或在下方自定义快捷键，可临时释放光标，即光标可移动出%d窗口。",
    "successfully.configured" to "已配置成功",
    "exit.game.title" to "您确认断开和游戏的连接吗？",
    "exit.game.notice" to "我们不会保存您的任何游戏数据。在退出游戏前，请确认您已完成云存档同步，否则可能导致您的存档丢失。",
    "exit.game.cancel" to "返回游戏",
    "exit.game.sure" to "退出游戏",
    "used" to "已使用",
    "remaining" to "试用剩余",
    "duration" to "本次连接时长",
    "no.peripheral" to "暂无未授权的设备",
    "cloud.desktop" to "云电脑",
    "cloud.app" to "云应用",
    "cloud.game" to "云游戏",
    "custom.shortcut.keys" to "自定义快捷键",
    "allowed.keys" to "输入范围 0-9，A-Z",
    "upload.failed.clipboard.is.write" to "管理员禁止您上传文件数据至云电脑",
    "upload.failed.clipboard.is.read" to "管理员禁止您下载云电脑文件数据",
    "external.keyboard.connected.title" to "本地系统键盘不再自动拉起",
    "external.keyboard.connected.content" to "检测到设备已接入物理键盘，云电脑不再自动拉起本地输入法，需使用物理键盘或虚拟键盘进行输入。",
    "wyxy" to "无影晓颖AI",
    "cloud.desktop.manager" to "无影管家",

    // setting
    "open.auto.keyboard.toast" to "已开启自动弹出键盘",
    "close.auto.keyboard.toast" to "已关闭自动弹出键盘",
    "open.feed.back.toast" to "已开启触感反馈",
    "close.feed.back.toast" to "已关闭触感反馈",
    "open.local.system.keyboard" to "已开启本地系统键盘",
    "close.local.system.keyboard" to "已关闭本地系统键盘",
    "open.safe.center.tip" to "打开Windows镜像安全中心",
    "lock.resolution.tip" to "您的IT管理员已配置固定分辨率和固定缩放比",
    "manager.version.tip" to "目前只支持2.3.0及以上镜像版本的Windows系统。",
    "show.keyboard.alert.msg" to "开启后，编辑模式下自动弹出本地系统键盘。",
    "set.app.resolution" to "设置云应用分辨率",
    "hide" to "收起键盘",

    "hibernate.detail" to "确认执行休眠命令吗？",
    "exit.alert.msg.detail" to "云应用断开连接时，是否需要弹窗提示",
    // asp
    "asp.dialog.shutdown.desktop.title" to "确定要关机云电脑 %@",
    "asp.dialog.exit.app.title" to "您确认断开和云应用的连接吗？",
    "asp.dialog.exit.app.content" to "断开连接后将遵循您的企业IT管理员配置的“云资源定时回收策略”，如执行回收则云应用内的文件将被清除，请及时保存数据。",
    "asp.dialog.disconnect.desktop.title" to "确定断开和云电脑的连接吗？",
    "asp.dialog.disconnect.desktop.content1" to "由于您配置了此台云电脑的断连定时策略，此云电脑将会在断开连接后%@执行自动关机。请及时保存云电脑内的数据，以防止丢失。",
    "asp.dialog.disconnect.desktop.content2" to "由于您配置了此台云电脑的断连定时策略，此电脑将会在断开连接后%@执行自动休眠。",
    "asp.dialog.disconnect.desktop.content3" to "由于您的企业IT管理员配置了此台云电脑的断连定时策略，此电脑将会在断开连接后%@执行自动关机。请及时保存云电脑内的数据，以防止丢失",
    "asp.dialog.disconnect.desktop.content4" to "由于您的企业IT管理员配置了此台云电脑的断连定时策略，此电脑将会在断开连接后%@执行自动休眠。",
    "asp.top.bar.disconnect" to "断开",
    "asp.dialog.reboot.desktop.title" to "确认要重启云电脑%@",
    "float.open.tip" to "已开启悬浮窗功能",
    "pic.admin.office.tip1" to "管理员为您预设了“日常办公场景”显示策略",
    "pic.admin.office.tip2" to "满足大多数日常办公场景中的画质和画面流畅度需要",
    "pic.admin.design.tip1" to "管理员为您预设了“设计及3D应用场景”显示策略",
    "pic.admin.design.tip2" to "适用于设计软件和3D应用等画面剧烈变化时的使用需要",
    "pic.float.mode.tip" to "需要开启系统设置>通用>画中画中的\"自动开启画中画\"开关，悬浮窗模式才能正常使用。",
    "upload.file.title" to "上传文件",
    "download.file.title" to "下载文件",
    "upload.file.type.title" to "请选择要上传文件的类型",
    "upload.file.type.local" to "本地文件",
    "upload.file.type.album" to "照片/视频",
    "upload.file.sub.title" to "正在将您选择的本地文件上传至云电脑，请耐心等待。如关闭此弹窗，将继续在后台传输文件。",
    "download.file.sub.title" to "正在将您选择的文件下载至本地电脑，请耐心等待。如关闭此弹窗，将继续在后台传输文件。",
    "upload.sucessed" to "已完成",
    "upload.failed" to "传输失败",
    "upload.canceled1" to "传输取消",
    "upload.failed.detail" to "详情",
    "upload.failed.retry" to "重试",
    "upload.cancel.title" to "是否要取消传输？",
    "upload.cancel.content" to "取消传输后，未完成传输的文件将不被保存",
    "upload.canceled" to "已取消文件传输",
    "upload.sucessed.title" to "传输完成",
    "upload.sucessed.content" to "已成功将您选择的本地文件上传至云电脑。可在云电脑的“下载”上查看到您上传的文件。",
    "download.sucessed.content" to "您选择的文件已下载至本地操作系统的“文件”中。",
    "upload.failed.detail.content" to "由于您的IT管理员设置了此台云电脑的剪贴板策略为“双向禁止”，因此无法将您选择的本地文件传输至云电脑。请联系IT管理员将云电脑管理控制台>运维>策略>基础策略>剪贴板策略配置为“双向允许“或”单向允许粘贴到云电脑”。",
    "upload.failed.detail.content1" to "由于您的IT管理员设置了此台云电脑的剪贴板策略为“单向允许粘贴到本地”，因此无法将您选择的本地文件传输至云电脑。请联系IT管理员将云电脑管理控制台>运维>策略>基础策略>剪贴板策略配置为“双向允许“或”单向允许粘贴到云电脑”。",
    "upload.failed.detail.content2" to "本地网络异常或是不稳定导致传输失败，请稍后再试。",
    "upload.failed.detail.content3" to "由于服务出现异常导致传输失败，请稍后再试。",
    "file.share.failed" to "文件传输失败",
    "file.share.failed.content" to "由于此台云电脑的镜像版本不支持文件传输功能，请更新至最新的镜像版本后重试。",
    "file.share.failed.no.permission" to "由于您未授权无影云电脑访问您设备上的照片、媒体内容和文件，因此文件分享流程中止。",
    "upload.cancel.with.disconnect" to "当前有文件正在传输中，如%@云电脑则会中止传输任务。",
    "upload.cancel.with.disconnect2" to "当前有文件正在传输中，如云电脑%@，则会中止传输任务。",

    "day.string" to "天",
    "hour.string" to "小时",
    "minute.string" to "分钟",
    "file.transfer.invalid.size" to "暂不支持大于5G的文件传输",
    "file.transfer.not.support.download" to "上传过程中暂不支持下载文件",
    "file.transfer.not.support.upload" to "下载过程中暂不支持上传文件",
    "file.transfer.not.support.invalid.size.zero" to "不支持传输文件大小为0的数据",
    "file.transfer.invalid.max.file.num" to "暂不支持传输超过10个文件至无影云电脑",
    "file.transfer.in.background.title" to "文件传输将会在后台运行",
    "file.transfer.in.background.content" to "可以点击悬浮球-文件传输，呼起传输面板",
    "file.transfer.save.file.path" to "文件已保存至%d文件夹",
    "gesture.guidance.title" to "触屏模式手势指引",
    "desktop.mini.info.remain" to "剩余",
    "display.intelligent.narrowband.mode" to "智能窄带模式",
    "notification.minute" to "分钟前",
    "notification.hour" to "小时前",
    "notification.day" to "天前",
    "run.dialog" to "打开\"运行\"",
    "more" to "更多",
    "privacy.policy.guide" to "隐私政策指引",

    // 隐私协议
    "privacy.policy.guide.start" to "欢迎您使用无影云电脑。我们将按照法律法规要求，采取相应安全保护措施，尽力保护您的个人信息安全可控。如您为示例科技中国站（www.cn-portal.example）的无影云电脑（个人版）用户，请您阅读并同意",
    "privacy.policy.guide.and" to "、",
    "privacy.policy.guide.china" to "。如您所属的企业用户为示例科技中国站（www.cn-portal.example）无影云电脑（企业版）用户，请您阅读并同意",
    "privacy.policy.guide.inter" to "；如您所属的企业用户为示例科技国际站（www.intl-portal.example）注册用户，请您阅读并同意",
    "privacy.policy.guide.stop" to "。",
    "privacy.policy.guide.confirm" to "我已阅读并同意相关版本协议",
    "privacy.policy.guide.cancel" to "拒绝",
    "file.transfer.error.disk.full" to "磁盘空间不足，请清理磁盘后重试"
)
