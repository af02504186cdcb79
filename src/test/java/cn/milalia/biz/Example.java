/*
 * Each step gets a fresh Result because await() returns as soon as any answer is stored, so a
 * reused one would hand back the previous step's answer. ok() asserts success, so a failed step
 * stops the run.
 */
package cn.milalia.biz;

import org.junit.Test;

// 示例：启动服务器替身，经 MilaLiaApi 注册、登录、读取资料并列出应用的视频
// 运行：mvn -q test -Dtest=Example
public class Example extends ServerCase {

	@Test
	public void run() throws Exception {
		Result r = new Result();
		MilaLiaApi.signUp("demo", "demo-password", r);
		System.out.println("signUp: " + r.ok());
		r = new Result();
		MilaLiaApi.signIn("demo", "demo-password", r);
		System.out.println("signIn: " + r.ok());
		r = new Result();
		MilaLiaApi.loadProfile(null, r);
		System.out.println("loadProfile: " + r.ok());
		r = new Result();
		MilaLiaApi.loadAppVideos(null, 1, 10, 0, r);
		System.out.println("loadAppVideos: " + r.ok());
	}

}
